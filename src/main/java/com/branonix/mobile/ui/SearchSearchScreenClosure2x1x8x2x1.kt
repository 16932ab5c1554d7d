package com.branonix.mobile.ui

import com.branonix.mobile.data.Track

internal class SearchSearchScreenClosure2x1x8x2x1(
    private val ui: Ui,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        ui.menuFor = track
        ui.menuPlaylist = null
    }
}
