package com.branonix.mobile.ui

// Orders map entries by their Int value, largest first.
public class PlaylistArtistCountOrder : Comparator<Map.Entry<*, Int>> {
    /**
     * The arguments are swapped so that higher counts come first. Equal counts return 0, so a
     * stable sort keeps their input order.
     */
    override fun compare(o1: Map.Entry<*, Int>, o2: Map.Entry<*, Int>): Int = compareValues(o2.value, o1.value)
}
