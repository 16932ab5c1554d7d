/*
 * Parses a JSON object into an immutable Me snapshot, filling local mutable collections for likes
 * and playlists first.
 */
package com.branonix.mobile.data

import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's library state: likes and playlists. [rev] is the revision number (-1 by default).
 */
data class Me(
    val rev: Long = -1L,
    val likes: Map<String, Long> = emptyMap(),
    val playlists: List<Playlist> = emptyList(),
) {
    companion object {
        fun from(o: JSONObject): Me {
            val likes = mutableMapOf<String, Long>()
            // A missing likes object leaves the map empty; each key maps to its value as a Long.
            o.optJSONObject("likes")?.let { lo ->
                lo.keys().forEach { likes[it] = lo.optLong(it) }
            }
            val pls = mutableListOf<Playlist>()
            val arr = o.optJSONArray("playlists") ?: JSONArray()
            for (i in 0 until arr.length()) {
                // Throws on a non-object entry or a playlist without an id, which fails the whole
                // parse.
                val p = arr.getJSONObject(i)
                val itemsArr = p.optJSONArray("items") ?: JSONArray()
                pls += Playlist(
                    id = p.getString("id"),
                    name = p.optString("name", "Playlist"),
                    items = (0 until itemsArr.length()).mapNotNull { itemsArr.optJSONObject(it)?.optString("id") },
                    createdAt = p.optLong("createdAt"),
                    updatedAt = p.optLong("updatedAt"),
                )
            }
            // A missing rev becomes 0 here, not the constructor default of -1.
            return Me(rev = o.optLong("rev", 0L), likes = likes, playlists = pls)
        }
    }
}
