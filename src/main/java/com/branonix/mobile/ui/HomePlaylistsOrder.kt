package com.branonix.mobile.ui

import com.branonix.mobile.data.Playlist

// Most recently updated playlists first.
class HomePlaylistsOrder : Comparator<Playlist> {
    /**
     * Arguments are swapped so the newest updatedAt sorts first.
     */
    override fun compare(a: Playlist, b: Playlist): Int = compareValues(b.updatedAt, a.updatedAt)
}
