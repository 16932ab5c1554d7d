package com.branonix.mobile.ui

import com.branonix.mobile.data.Playlist

import kotlin.comparisons.compareValues

// Orders playlists by most recently updated first
class SheetsSheetsLambdaInlinedSortedByDescendingClosure3x1x0x1x0x1<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int =
        compareValues((b as Playlist).updatedAt, (a as Playlist).updatedAt)
}
