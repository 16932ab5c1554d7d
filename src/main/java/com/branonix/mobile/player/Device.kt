package com.branonix.mobile.player

/** A playback endpoint. */
data class Device(
    val id: String, val name: String, val kind: String, val model: String,
    val state: DevState?, val owner: String? = null, val seen: Long = 0,
    val visible: Boolean = false,
)
