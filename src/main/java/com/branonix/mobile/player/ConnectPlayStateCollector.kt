package com.branonix.mobile.player

import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.flow.FlowCollector

internal class ConnectPlayStateCollector(
    private val lastPlaying: AtomicReference<Boolean?>,
    private val connect: Connect
) : FlowCollector<PlayState> {
    /**
     * A null lastPlaying counts as not playing, so the first playing state counts as a start.
     */
    override suspend fun emit(value: PlayState) {
        // pause the other devices when local playback starts while not casting
        if (value.playing && !(lastPlaying.get() ?: false) && connect.player.casting == null) connect.pauseOthers()
        // record a local play/pause change (not while casting)
        if (value.playing != (lastPlaying.get() ?: false) && connect.player.casting == null) {
            connect.lastLocal = System.currentTimeMillis()
        }
        // Set after both checks, because they compare against the previous value.
        lastPlaying.set(value.playing)
        connect.report()
    }
}
