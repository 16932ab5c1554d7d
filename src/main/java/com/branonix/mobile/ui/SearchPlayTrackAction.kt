/*
 * Click action for a track result that forwards the track, focus manager, app, result list and
 * search, recents and genre state to playSong, with the track passed last.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track

internal class SearchPlayTrackAction(
    private val track: Track,
    private val focus: FocusManager,
    private val app: BranonixApp,
    private val songs: List<Track>,
    private val query: MutableState<String>,
    private val recents: MutableState<List<String>>,
    private val genre: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        playSong(focus, app, songs, query, recents, genre, track)
    }
}
