package com.branonix.mobile.ui

import com.branonix.mobile.data.Playlist

import kotlin.comparisons.compareValues

// Orders playlists by most recently updated first
class SheetPlaylistPickerOrder : Comparator<Playlist> {
    /**
     * The arguments are swapped for descending order. A null updatedAt, if it can occur, sorts
     * last.
     */
    override fun compare(a: Playlist, b: Playlist): Int =
        compareValues(b.updatedAt, a.updatedAt)
}
