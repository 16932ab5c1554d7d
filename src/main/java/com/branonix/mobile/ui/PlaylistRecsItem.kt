package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob
import com.branonix.mobile.data.Playlist

// Row content for one recommended catalog song on a playlist page: tap opens it, Add adds it.
class PlaylistRecsItem(
    private val items: List<CatSong>, private val tap: (CatSong) -> Unit, private val app: BranonixApp,
    private val playlist: Playlist, private val gsJobs: State<List<GetJob>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * Reading gsJobs.value here subscribes this row to job updates. items, tap, app and playlist
     * stay fixed for the life of the instance.
     */
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
        val song = items[index]
        // Most recent job for this song that was not cancelled.
        val songGsJob = gsJobs.value.lastOrNull { it.key == song.key && it.state != "cancelled" }
        // songGsJob is null when there is no job or every job was cancelled. The actions are
        // remembered per song, so recomposition reuses them.
        RecRow(song, songGsJob,
            onTap = remember(tap, song) { PlaylistRecTapAction(tap, song) },
            onAdd = remember(song, app, playlist) { PlaylistRecAddAction(song, app, playlist) })
    }
}
