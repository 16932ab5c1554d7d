/*
 * Holds one album and derives its disc count and total length from its tracks.
 */
package com.branonix.mobile.data

/** An album with its tracks. */
data class Album(val key: String, val name: String, val artist: String,
                 val year: Int, val art: String?, val tracks: List<Track>) {
    /**
     * An empty track list or discNo values of 0 still count as 1 disc.
     */
    val discs: Int get() = tracks.maxOfOrNull { it.discNo }?.coerceAtLeast(1) ?: 1
    val duration: Double get() = tracks.sumOf { it.duration }
}
