/*
 * Starts the catalog song and album searches for one typed string, each writing its own state.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatSong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Runs the song and album searches side by side in the given scope.
internal class SearchCatalogFetchTask(
    private val app: BranonixApp,
    private val typed: String,
    private val catState: MutableState<List<CatSong>>,
    private val catAlbumsState: MutableState<List<CatAlbum>>,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Returns once both are launched, without waiting; neither search waits on the other, and
     * cancelling the scope cancels both.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        scope.launch { searchSongs(app, typed, catState) }
        scope.launch { searchAlbums(app, typed, catAlbumsState) }
    }
}
