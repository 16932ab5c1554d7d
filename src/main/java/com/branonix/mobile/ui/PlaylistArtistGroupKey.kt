/*
 * Lets callers run Grouping operations such as eachCount over the tracks, keyed by each track's
 * artist string.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.data.Track

// Groups tracks by their artist.
public class PlaylistArtistGroupKey(
    private val source: Iterable<Track>,
) : Grouping<Track, String> {
    override fun sourceIterator(): Iterator<Track> = source.iterator()

    override fun keyOf(element: Track): String = element.artist
}
