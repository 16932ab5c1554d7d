package com.branonix.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/** Normalized music library built from a list of tracks. */
class Library(val tracks: List<Track>) {
    /**
     * With duplicate ids, the last track wins.
     */
    val byId: Map<String, Track> = tracks.associateBy { it.id }

    /** Albums grouped by albumKey, tracks sorted by disc/track number, then title. */
    val albums: List<Album>

    /** Precomputed lookup of albums by their key. */
    val albumByKey: Map<String, Album>

    /** Artists from every track's artists + albumArtist, with their albums. */
    val artists: List<Artist>

    /** Precomputed, key = lowercased name. */
    val artistByName: Map<String, Artist>

    /** Genres by frequency. */
    val genres: List<String>

    /** Most recently touched albums (newest track mtime first). */
    val recentlyAdded: List<Album>

    init {
        albums = tracks.groupBy { it.albumKey }.map { (key, group) ->
            val sorted = group.sortedWith(
                compareBy({ it.discNo }, { it.trackNo }, { it.title.lowercase() }),
            )
            // The album artist is the most frequent albumArtist, or the track artist when that is
            // blank. On a tie the name counted first wins.
            Album(
                key = key,
                name = group.first().album,
                artist = group.map { it.albumArtist.ifBlank { it.artist } }
                    .groupingBy { it }.eachCount().maxByOrNull { it.value }?.key
                    ?: "Unknown Artist",
                year = group.maxOf { it.year },
                art = sorted.firstOrNull { it.art != null }?.art,
                tracks = sorted,
            )
        }.sortedBy { it.name.lowercase() }
        albumByKey = albums.associateBy { it.key }

        // lowercased artist name -> tracks
        val artistTracks = mutableMapOf<String, MutableList<Track>>()
        val artistName = mutableMapOf<String, String>() // lower -> display (first seen)
        for (t in tracks) {
            for (name in (t.artists + listOfNotNull(t.albumArtist.ifBlank { null }))
                .distinct()) {
                val lower = name.lowercase()
                // The first spelling seen becomes the display name for every casing.
                artistName.putIfAbsent(lower, name)
                artistTracks.getOrPut(lower) { mutableListOf() }.add(t)
            }
        }
        // An artist whose name matches no album's majority artist falls back to the albums holding
        // their tracks. "Unknown Artist" is dropped. A track listing the same name in two casings
        // is added twice above, so tracks are deduplicated by id.
        artists = artistTracks.map { (lower, ts) ->
            Artist(
                name = artistName[lower]!!,
                tracks = ts.distinctBy { it.id },
                albums = albums.filter { it.artist.lowercase() == lower }
                    .ifEmpty { ts.map { it.albumKey }.distinct().mapNotNull { albumByKey[it] } }
                    .sortedByDescending { it.year },
            )
        }.filter { it.name != "Unknown Artist" }.sortedBy { it.name.lowercase() }
        artistByName = artists.associateBy { it.name.lowercase() }

        genres = tracks.mapNotNull { it.genre.takeIf { g -> g.isNotBlank() } }
            .groupingBy { it }.eachCount().entries
            .sortedByDescending { it.value }.map { it.key }

        // Every group holds at least one track, so maxOf cannot throw.
        recentlyAdded = albums.sortedByDescending { a -> a.tracks.maxOf { it.mtime } }
    }

    companion object {
        fun parse(json: String): Library {
            // A missing "tracks" array gives an empty library. Invalid JSON throws.
            val arr = JSONObject(json).optJSONArray("tracks") ?: JSONArray()
            return Library((0 until arr.length()).map { Track.from(arr.getJSONObject(it)) })
        }
    }
}
