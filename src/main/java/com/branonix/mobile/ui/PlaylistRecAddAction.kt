package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.Playlist

// Adds a catalog song to the playlist: songs already in the library are added
// directly, others are fetched for this playlist first.
internal class PlaylistRecAddAction(
    private val song: CatSong,
    private val app: BranonixApp,
    private val playlist: Playlist,
) : () -> Unit {
    override fun invoke() {
        // Only a null libId starts a fetch, so a song already in the library is never fetched
        // again. libId is read from the song captured at construction.
        if (song.libId != null) {
            // In the library: add straight to the playlist
            app.repo.addToPlaylist(playlist, listOf(song.libId))
        } else {
            // Catalog only: fetch it for this playlist
            app.getSongs.get(song, playlist.id)
        }
    }
}
