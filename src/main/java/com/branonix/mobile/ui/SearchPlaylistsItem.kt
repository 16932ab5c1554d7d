/*
 * Draws one playlist result as a list row that opens the playlist when tapped.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.foundation.lazy.LazyItemScope

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Playlist

class SearchPlaylistsItem(
    private val items: List<Playlist>,
    private val app: BranonixApp,
    private val query: MutableState<String>,
    private val nav: Nav,
    private val library: Library,
    private val recents: MutableState<List<String>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val pl = items[index]
        // The cover is the art of the first item that resolves in the library and has art; null if
        // none does.
        val art = pl.items.firstNotNullOfOrNull { library.byId[it]?.art }
        // Key on app, query, nav and the playlist so a change to any of them rebuilds the lambda.
        val onClick = remember(app, query, nav, pl) {
            SearchOpenPlaylistAction(pl, app, nav, query, recents)
        }
        // The song count uses every playlist item, including ids missing from the library, e.g. 12
        // ids give "Playlist · 12 songs".
        ListRow(art = art, title = pl.name, sub = "Playlist · ${pl.items.size} songs", key = pl.id, onClick = onClick)
    }
}
