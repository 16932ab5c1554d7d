/*
 * Searches albums for the typed text and stores them in the Compose state; any failure other than
 * cancellation stores an empty list.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatAlbum
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun searchAlbums(app: BranonixApp, typed: String, state: MutableState<List<CatAlbum>>) {
    val albums = try {
        app.getSongs.searchAlbums(typed)
    } catch (e: Throwable) {
        // Cancellation propagates, leaving state unchanged.
        if (e is CancellationException) throw e
        emptyList()
    }
    state.value = albums
}
