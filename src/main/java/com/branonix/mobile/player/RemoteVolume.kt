package com.branonix.mobile.player

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The volume keys while playback is on another device: each step goes to that device
 *  (the active remote device or the cast target) through Connect's "volume" command. */
class RemoteVolume(private val connect: Connect, private val player: PlayerConn) {

    /** The last step: when, on which device, and the level it set (0..1). */
    data class Shown(val at: Long, val name: String, val kind: String, val level: Float)

    private val _shown = MutableStateFlow<Shown?>(null)
    val shown: StateFlow<Shown?> = _shown
    private val levels = HashMap<String, Float>()

    /** Steps the remote device's volume; false when playback is local, so the key goes to the system. */
    fun step(up: Boolean): Boolean {
        val devices = connect.devices.value
        val d = player.casting?.let { c -> devices.firstOrNull { it.id == c.id } }
            ?: connect.active(devices, player.state.value.playing)
            ?: return false
        val level = ((levels[d.id] ?: d.state?.volume?.toFloat() ?: 1f) + (if (up) 1f else -1f) / 15)
            .coerceIn(0f, 1f)
        levels[d.id] = level
        connect.send(d.id, "volume") { it.put("level", level.toDouble()) }
        _shown.value = Shown(System.currentTimeMillis(), d.name, d.kind, level)
        return true
    }
}
