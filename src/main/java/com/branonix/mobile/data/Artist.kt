/*
 * Holds an artist's name, tracks and albums.
 */
package com.branonix.mobile.data

data class Artist(val name: String, val tracks: List<Track>, val albums: List<Album>) {
    /**
     * The first album with non-null art wins; null if none has any.
     */
    val art: String? get() = albums.firstOrNull { it.art != null }?.art
}
