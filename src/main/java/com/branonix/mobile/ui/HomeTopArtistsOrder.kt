package com.branonix.mobile.ui

import com.branonix.mobile.data.Artist

// Artists with the most tracks first.
class HomeTopArtistsOrder : Comparator<Artist> {
    /**
     * Swapped arguments give descending track counts, and equal counts compare as equal.
     */
    override fun compare(a: Artist, b: Artist): Int = compareValues(b.tracks.size, a.tracks.size)
}
