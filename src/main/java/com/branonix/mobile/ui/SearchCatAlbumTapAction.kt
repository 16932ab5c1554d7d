/*
 * Tap action for a catalog album: clears focus first, then sets openAlbum to this album so
 * observers of that state react.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import com.branonix.mobile.data.CatAlbum

internal class SearchCatAlbumTapAction(
    private val focus: FocusManager,
    private val album: CatAlbum,
    private val openAlbum: MutableState<CatAlbum?>,
) : () -> Unit {
    override fun invoke() {
        focus.clearFocus()
        openAlbum.value = album
    }
}
