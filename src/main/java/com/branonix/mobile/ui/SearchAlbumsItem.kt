/*
 * Draws one library album result as a list row whose tap opens the album through the shared search
 * open action.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Album

class SearchAlbumsItem(
    private val items: List<Any?>,
    private val app: BranonixApp,
    private val query: MutableState<String>,
    private val nav: Nav,
    private val recents: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            // Every entry must be an Album or the cast throws.
            val album = items[i] as Album
            val art = album.art
            // Keyed on app, query, nav and album, so the open action is rebuilt only when one of
            // those changes.
            val onClick = remember(app, query, nav, album) {
                SearchOpenAlbumAction(album, app, nav, query, recents)
            }
            ListRow(art, album.name, "Album · " + album.artist, false, album.key, false, false, false, onClick)
        }
    }
}
