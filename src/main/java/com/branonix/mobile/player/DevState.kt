package com.branonix.mobile.player

/** Playback state reported by a device. */
data class DevState(
    val track: String?, val position: Double, val duration: Double,
    val playing: Boolean, val at: Long, val changed: Long,
    val queue: List<String>, val index: Int,
    val contextKind: String, val contextName: String?, val contextRef: String?,
    val volume: Double?,
)
