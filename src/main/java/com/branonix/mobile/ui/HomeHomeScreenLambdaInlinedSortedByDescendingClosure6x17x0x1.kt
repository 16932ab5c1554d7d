package com.branonix.mobile.ui

import com.branonix.mobile.data.Playlist

// Most recently updated playlists first.
class HomeHomeScreenLambdaInlinedSortedByDescendingClosure6x17x0x1 : Comparator<Playlist> {
    override fun compare(a: Playlist, b: Playlist): Int = compareValues(b.updatedAt, a.updatedAt)
}
