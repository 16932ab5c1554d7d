package com.branonix.mobile.ui

import com.branonix.mobile.data.Track

// Row menu handler: opens the track menu for this track and clears any
// playlist menu target.
internal class ArtistTrackMenuAction(
    private val ui: Ui,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        ui.menuFor = track
        // Clearing menuPlaylist leaves only the track as the menu target.
        ui.menuPlaylist = null
    }
}
