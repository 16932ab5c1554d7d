package com.branonix.mobile.player

import androidx.media3.common.Player

/** What the player is doing, as the UI and Connect see it. */
data class PlayState(
    val track: String? = null,
    val playing: Boolean = false,
    val buffering: Boolean = false,
    val shuffle: Boolean = false,
    val repeat: Int = Player.REPEAT_MODE_OFF,
    val queue: List<QItem> = emptyList(),
    val index: Int = -1,
    val upNext: List<QItem> = emptyList(),
    val opus: Boolean = false,
    val context: PlayContext? = null,
    val castName: String? = null,
) {
    /** The current track id. */
    val current: String? get() = track
}
