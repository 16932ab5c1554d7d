/*
 * Opens the track menu by setting ui.menuFor to the track and clearing ui.menuPlaylist.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.data.Track

internal class SearchTrackMenuAction(
    private val ui: Ui,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        ui.menuFor = track
        ui.menuPlaylist = null
    }
}
