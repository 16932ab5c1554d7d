// Stand-in for the Branonix PC app (not the real thing): the PC's music library, the user's likes and
// playlists (with their revision number), and the lyrics it keeps for songs. Callers hold PcServer's lock.
package com.branonix.pc

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PcLibrary(dataDir: File) {
    /** Tracks in the wire form of GET /api/library. */
    val tracks = ArrayList<JSONObject>()
    private val lyrics = HashMap<String, JSONObject>()

    var rev = 0L
        private set
    /** Song id -> when it was liked (ms). */
    val likes = LinkedHashMap<String, Long>()
    private val playlists = LinkedHashMap<String, Playlist>()

    class Playlist(val id: String, var name: String, var items: List<Pair<String, Long>>, val createdAt: Long, var updatedAt: Long)

    init {
        val data = JSONObject(File(dataDir, "library.json").readText())
        tracks += data.getJSONArray("tracks").objects()
        data.optJSONObject("lyrics")?.let { l -> l.keys().forEach { lyrics[it] = l.getJSONObject(it) } }
    }

    fun byId(id: String?): JSONObject? = tracks.firstOrNull { it.optString("diskId") == id }

    fun libraryJson(): JSONObject = JSONObject().put("tracks", JSONArray(tracks))

    fun credits(t: JSONObject): List<String> = t.optJSONArray("artists").strings().ifEmpty { listOf(t.optString("artist")) }

    fun albumArtist(t: JSONObject): String = t.optString("albumArtist").ifBlank { t.optString("artist") }

    /** The library's copy of a song: same title, by the same artist. */
    fun find(title: String, artist: String): JSONObject? = tracks.firstOrNull { t ->
        t.optString("title").equals(title, true) &&
            (t.optString("artist").equals(artist, true) || credits(t).any { it.equals(artist, true) })
    }

    fun hasAlbum(artist: String, album: String) = tracks.any {
        it.optString("album").equals(album, true) &&
            (albumArtist(it).equals(artist, true) || it.optString("artist").equals(artist, true))
    }

    /** Every artist in the library, lowercased. */
    fun artists(): Set<String> = tracks.flatMap { credits(it) + albumArtist(it) }.map { it.lowercase() }.toSet()

    /** Saves a song the PC just got into the library, with a new diskId. */
    fun add(song: JSONObject, now: Long): JSONObject {
        find(song.optString("title"), song.optString("artist"))?.let { return it }
        val n = (tracks.mapNotNull { it.optString("diskId").removePrefix("t").toIntOrNull() }.maxOrNull() ?: 0) + 1
        val id = "t%02d".format(n)
        val t = JSONObject().put("diskId", id).put("title", song.optString("title"))
            .put("artist", song.optString("artist")).put("albumArtist", song.optString("albumArtist"))
            .put("album", song.optString("album")).put("trackNo", song.optInt("trackNo")).put("discNo", 1)
            .put("year", song.optInt("year")).put("genre", song.optString("genre"))
            .put("duration", song.optDouble("duration", 0.0)).put("art", "/api/art/$id").put("mtime", now)
        tracks += t
        return t
    }

    // ----- likes and playlists ----------------------------------------------

    fun meJson(): JSONObject {
        val l = JSONObject()
        likes.forEach { (id, at) -> l.put(id, at) }
        val pls = JSONArray()
        playlists.values.forEach { p ->
            pls.put(JSONObject().put("id", p.id).put("name", p.name)
                .put("items", JSONArray(p.items.map { (id, at) -> JSONObject().put("id", id).put("addedAt", at) }))
                .put("createdAt", p.createdAt).put("updatedAt", p.updatedAt))
        }
        return JSONObject().put("rev", rev).put("likes", l).put("playlists", pls)
    }

    /** POST /api/me: like, createPlaylist, updatePlaylist, deletePlaylist; answers the new snapshot. */
    fun meAction(o: JSONObject, now: Long): JSONObject {
        val id = o.optString("id")
        if (id.isBlank()) throw Fail(400, "Which song or playlist?")
        when (o.optString("action")) {
            "like" -> {
                if (byId(id) == null) throw Fail(404, "That song isn't in your library on this PC.")
                if (o.optBoolean("liked", true)) {
                    if (id !in likes) { likes[id] = now; rev++ }
                } else if (likes.remove(id) != null) rev++
            }
            "createPlaylist" -> {
                if (id in playlists) throw Fail(409, "There's already a playlist with that id.")
                playlists[id] = Playlist(id, o.optString("name").trim().ifBlank { "New playlist" }, items(o, null, now), now, now)
                rev++
            }
            "updatePlaylist" -> {
                val p = playlists[id] ?: throw Fail(404, "That playlist isn't on your PC any more.")
                p.name = o.optString("name").trim().ifBlank { p.name }
                if (o.has("items")) p.items = items(o, p, now)
                p.updatedAt = now
                rev++
            }
            "deletePlaylist" -> if (playlists.remove(id) != null) rev++
            else -> throw Fail(400, "Your PC doesn't know that action.")
        }
        return meJson()
    }

    /** The posted items; a song already in the playlist keeps the time it was first added. */
    private fun items(o: JSONObject, old: Playlist?, now: Long): List<Pair<String, Long>> =
        o.optJSONArray("items").objects().map { item ->
            val id = item.getString("id")
            id to (old?.items?.firstOrNull { it.first == id }?.second ?: item.optLong("addedAt", now))
        }

    // ----- lyrics -----------------------------------------------------------

    fun lyricsJson(id: String?): JSONObject {
        if (byId(id) == null) throw Fail(404, "That song isn't in your library.")
        val l = lyrics[id]
        fun text(k: String): Any = l?.optString(k)?.takeIf { it.isNotBlank() && !l.isNull(k) } ?: JSONObject.NULL
        return JSONObject().put("synced", text("synced")).put("plain", text("plain"))
            .put("instrumental", l?.optBoolean("instrumental") ?: false)
            .put("syncing", l?.optBoolean("syncing") ?: false)
            .put("source", text("source"))
    }

    /** Songs whose lyrics the PC is still timing. */
    fun syncing(): List<String> = lyrics.filter { it.value.optBoolean("syncing") }.keys.toList()

    fun setSyncing(id: String, syncing: Boolean) {
        if (byId(id) == null) throw Fail(404, "No song $id.")
        lyrics.getOrPut(id) { JSONObject() }.put("syncing", syncing)
    }

    /** Times a song's plain lyrics: spreads the lines over the song as LRC stamps. False when there is nothing to time. */
    fun finishTiming(id: String): Boolean {
        val l = lyrics[id] ?: return false
        val lines = l.optString("plain").lines()
        if (l.isNull("plain") || lines.all { it.isBlank() }) return false
        val duration = byId(id)?.optDouble("duration", 0.0)?.takeIf { it > 30 } ?: 180.0
        val start = 10.0
        val step = (duration - start - 15) / lines.size
        l.put("synced", lines.mapIndexed { i, line ->
            val t = start + i * step
            "[%02d:%05.2f] %s".format(java.util.Locale.ROOT, (t / 60).toInt(), t % 60, line).trimEnd()
        }.joinToString("\n"))
        l.put("syncing", false)
        return true
    }
}
