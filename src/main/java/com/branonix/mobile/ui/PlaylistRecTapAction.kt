package com.branonix.mobile.ui

import com.branonix.mobile.data.CatSong

// Catalog row tap handler: forwards this row's song to the tap callback.
internal class PlaylistRecTapAction(
    private val tap: (CatSong) -> Unit,
    private val song: CatSong,
) : () -> Unit {
    /**
     * Holding the song lets remember(tap, song) reuse one instance per row while neither changes.
     */
    override fun invoke() {
        tap(song)
    }
}
