package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatSong
import kotlin.coroutines.cancellation.CancellationException

// Any failure of the song search leaves an empty result list; a cancelled search writes nothing.
@Suppress("TooGenericExceptionCaught")
internal suspend fun searchSongs(app: BranonixApp, typed: String, state: MutableState<List<CatSong>>) {
    val songs = try {
        app.getSongs.search(typed)
    } catch (e: Throwable) {
        // Catching Throwable also catches cancellation; rethrowing it keeps a cancelled search
        // from storing an empty list.
        if (e is CancellationException) throw e
        emptyList()
    }
    state.value = songs
}
