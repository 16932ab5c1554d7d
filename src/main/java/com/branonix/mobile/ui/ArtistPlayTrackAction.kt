package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.PlayContext

// Row click handler: plays the song list starting at this row's index
// in the given play context.
internal class ArtistPlayTrackAction(
    private val app: BranonixApp,
    private val songs: List<Track>,
    private val index: Int,
    private val ctx: PlayContext,
) : () -> Unit {
    override fun invoke() {
        // The index is not checked here; it must point inside songs.
        app.player.play(songs, index, ctx)
    }
}
