/*
 * Draws one library artist result as a list row whose tap opens that artist by name.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Artist

class SearchArtistsItem(
    private val items: List<Any?>,
    private val app: BranonixApp,
    private val query: MutableState<String>,
    private val nav: Nav,
    private val recents: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            // Entries must be Artist; anything else makes the cast throw.
            val artist = items[i] as Artist
            val art = artist.art
            val onClick = remember(app, query, nav, artist) {
                SearchOpenArtistAction(artist, app, nav, query, recents)
            }
            // Unlike album rows, this passes true in the fourth argument and uses the artist name
            // where album rows pass the album key.
            ListRow(art, artist.name, "Artist", true, artist.name, false, false, false, onClick)
        }
    }
}
