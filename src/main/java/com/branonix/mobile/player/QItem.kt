package com.branonix.mobile.player

/** One queue entry: the track id, whether it was added to the queue, and its index in the player. */
data class QItem(val id: String, val queued: Boolean, val index: Int)
