// Stand-in for androidx.media3.common.Timeline (Google's Maven isn't reachable here): a snapshot
// of the playlist's windows and its shuffle order, walked in play order.
package androidx.media3.common

class Timeline internal constructor(
    /** Window indices in shuffled play order (a permutation of 0 until windowCount). */
    private val shuffled: IntArray,
) {
    val isEmpty get() = shuffled.isEmpty()

    private fun order(shuffle: Boolean) = if (shuffle) shuffled else IntArray(shuffled.size) { it }

    fun getNextWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean): Int =
        step(windowIndex, repeatMode, shuffleModeEnabled, 1)

    fun getPreviousWindowIndex(windowIndex: Int, repeatMode: Int, shuffleModeEnabled: Boolean): Int =
        step(windowIndex, repeatMode, shuffleModeEnabled, -1)

    private fun step(index: Int, repeatMode: Int, shuffle: Boolean, by: Int): Int {
        if (repeatMode == Player.REPEAT_MODE_ONE) return index
        val order = order(shuffle)
        val at = order.indexOf(index)
        if (at < 0) return C.INDEX_UNSET
        val to = at + by
        return when {
            to in order.indices -> order[to]
            repeatMode == Player.REPEAT_MODE_ALL -> order[(to + order.size) % order.size]
            else -> C.INDEX_UNSET
        }
    }
}
