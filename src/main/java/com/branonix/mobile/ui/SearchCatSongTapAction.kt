/*
 * Tap action for a catalog song: clears focus before handing the song to catTap, in that order.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.focus.FocusManager
import com.branonix.mobile.data.CatSong

internal class SearchCatSongTapAction(
    private val focus: FocusManager,
    private val catTap: (CatSong) -> Unit,
    private val song: CatSong,
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        catTap(song)
    }
}
