/*
 * Click action that hands the shared open helper an artist screen built from the artist's name,
 * along with the search state.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Artist

internal class SearchOpenArtistAction(
    private val artist: Artist,
    private val app: BranonixApp,
    private val nav: Nav,
    private val query: MutableState<String>,
    private val recents: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() = open(app, nav, query, recents, Screen.Artist(artist.name))
}
