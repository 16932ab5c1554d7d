// Stand-in for the Branonix PC app (not the real thing): the online catalog it browses and searches, and the
// get-song jobs that find, download and save catalog songs into the library on their own clock.
// Callers hold PcServer's lock.
package com.branonix.pc

import java.io.File
import java.net.URLEncoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Loads catalog.json once at construction, writing album fields into each song so later lookups
 * need only the song, then answers browse and get-song requests from that in-memory data and the
 * PcLibrary. Nothing is fetched: a get-song job only changes state as tick is called with later
 * times, measured from the job's start. For example, at 1650 ms it reports downloading at 50
 * percent ((1650-900)*100/1500), and from 2800 ms the song is added to the library. Songs flagged
 * unavailable turn to error from 900 ms on, and an album's jobs start 400 ms apart.
 */
class PcCatalog(dataDir: File, private val lib: PcLibrary) {
    class Album(val key: String, val title: String, val artist: String, val year: Int, val songs: List<JSONObject>)

    class Job(val id: Int, val song: JSONObject, val album: String?, val start: Long) {
        var state = "queued"
        var percent: Int? = null
        var error: String? = null
        var diskId: String? = null
        val busy get() = state in listOf("queued", "finding", "downloading", "saving")
    }

    val albums = ArrayList<Album>()
    /** Every catalog song by key, with its album's artist, title, year and genre filled in. */
    val songs = LinkedHashMap<String, JSONObject>()
    private val chart: List<String>
    val jobs = ArrayList<Job>()
    /** Album key -> the jobs of its latest transfer. */
    private val runs = LinkedHashMap<String, List<Job>>()
    private var nextJob = 1

    init {
        val d = JSONObject(File(dataDir, "catalog.json").readText())
        for (a in d.getJSONArray("albums").objects()) {
            val key = a.getString("key")
            val title = a.getString("title")
            val artist = a.getString("artist")
            val list = a.getJSONArray("songs").objects().map { s ->
                s.put("artist", s.optString("artist").ifBlank { artist }).put("album", title).put("albumKey", key)
                    .put("albumArtist", artist).put("year", s.optInt("year", a.optInt("year")))
                    .put("genre", s.optString("genre").ifBlank { a.optString("genre") })
            }
            albums += Album(key, title, artist, a.optInt("year"), list)
        }
        val singles = d.optJSONArray("singles").objects().map { s ->
            s.put("album", s.optString("album").ifBlank { s.getString("title") })
                .put("albumArtist", s.getString("artist")).put("trackNo", s.optInt("trackNo", 1))
        }
        (albums.flatMap { it.songs } + singles).forEach { songs[it.getString("key")] = it }
        chart = d.optJSONArray("chart").strings().filter { it in songs }
    }

    private fun title(s: JSONObject) = s.optString("title")
    private fun artist(s: JSONObject) = s.optString("artist")
    private fun have(s: JSONObject) = lib.find(title(s), artist(s))

    /** The artists credited on a catalog song. */
    private fun credits(s: JSONObject) =
        artist(s).split(Regex("""\s*(?:,|;|\bfeat\.|\bft\.|\bfeaturing\b)\s*""", RegexOption.IGNORE_CASE))
            .map { it.trim() }.filter { it.isNotEmpty() }

    private fun by(s: JSONObject, names: Collection<String>) = credits(s).any { it.lowercase() in names }

    private fun cover(key: String, base: String) = "$base/api/catalog/cover/" + URLEncoder.encode(key, "UTF-8")

    /** What the cover at /api/catalog/cover/<key> shows, or null for an unknown key. */
    fun coverSeed(key: String): String? =
        albums.firstOrNull { it.key == key }?.let { PcServer.seedOf(it.artist, it.title) }
            ?: songs[key]?.let { PcServer.seedOf(it.optString("albumArtist"), it.optString("album")) }

    fun hasAlbum(artist: String, title: String) = albums.any { it.artist.equals(artist, true) && it.title.equals(title, true) } ||
        songs.values.any { it.optString("albumArtist").equals(artist, true) && it.optString("album").equals(title, true) }

    fun songJson(s: JSONObject, base: String): JSONObject {
        val o = JSONObject().put("key", s.getString("key")).put("title", title(s)).put("artist", artist(s))
            .put("album", s.optString("album")).put("cover", cover(s.optString("albumKey").ifBlank { s.getString("key") }, base))
            .put("duration", s.optInt("duration")).put("explicit", s.optBoolean("explicit"))
            .put("year", s.optInt("year")).put("trackNo", s.optInt("trackNo"))
        have(s)?.let { o.put("libId", it.getString("diskId")) }
        return o
    }

    fun albumJson(a: Album, base: String): JSONObject =
        JSONObject().put("key", a.key).put("title", a.title).put("artist", a.artist).put("cover", cover(a.key, base))
            .put("tracks", a.songs.size).put("year", a.year).put("explicit", a.songs.any { it.optBoolean("explicit") })

    /** GET /api/catalog/<what>: home, artist, recommend, albums, search. */
    fun browse(what: String, q: Map<String, String>, base: String): JSONObject {
        val o = JSONObject().put("on", true)
        fun songList(list: List<JSONObject>) = JSONArray(list.map { songJson(it, base) })
        fun albumList(list: List<Album>) = JSONArray(list.map { albumJson(it, base) })
        val rank = { s: JSONObject -> chart.indexOf(s.getString("key")).let { if (it < 0) Int.MAX_VALUE else it } }
        val missing = songs.values.filter { have(it) == null }
        when (what) {
            "home" -> {
                val mine = lib.artists()
                o.put("popular", songList(chart.map { songs.getValue(it) }))
                    .put("picked", songList(missing.filter { by(it, mine) }.take(8)))
                    .put("moreFrom", albumList(albums.filter { it.artist.lowercase() in mine && it.songs.any { s -> have(s) == null } }))
                    .put("releases", albumList(albums.sortedByDescending { it.year }.take(4)))
                    .put("releasesTitle", "New releases")
            }
            "artist" -> {
                val name = q["name"].orEmpty().trim().lowercase()
                o.put("popular", songList(songs.values.filter { by(it, listOf(name)) }.sortedBy(rank)))
                    .put("albums", albumList(albums.filter { it.artist.lowercase() == name }.sortedByDescending { it.year }))
            }
            "recommend" -> {
                val names = q["artists"].orEmpty().split('|').map { it.trim().lowercase() }.filter { it.isNotEmpty() }
                val genres = (lib.tracks.filter { t -> lib.credits(t).any { it.lowercase() in names } } +
                    songs.values.filter { by(it, names) }).map { it.optString("genre") }.toSet()
                val theirs = missing.filter { by(it, names) }
                val alike = missing.filter { !by(it, names) && it.optString("genre") in genres }
                o.put("songs", songList((theirs.sortedBy(rank) + alike.sortedBy(rank)).take(10)))
            }
            "albums" -> {
                val words = words(q["q"])
                o.put("albums", albumList(if (words.isEmpty()) emptyList() else albums.filter { a ->
                    words.all { w -> "${a.title} ${a.artist}".lowercase().contains(w) }
                }))
            }
            "search" -> {
                val text = q["q"].orEmpty().trim().lowercase()
                val words = words(text)
                val hits = if (words.isEmpty()) emptyList() else songs.values.filter { s ->
                    words.all { w -> "${title(s)} ${artist(s)} ${s.optString("album")}".lowercase().contains(w) }
                }
                o.put("songs", songList(hits.sortedWith(compareBy(
                    { s -> if (title(s).lowercase().contains(text)) 0 else if (artist(s).lowercase().contains(text)) 1 else 2 },
                    rank,
                ))))
            }
            else -> throw Fail(404, "Your PC's catalog doesn't know $what.")
        }
        return o
    }

    private fun words(q: String?) = q.orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }

    // ----- get-song jobs ----------------------------------------------------

    /** POST /api/getsong: get, cancel, album, getalbum, cancelalbum. */
    fun action(o: JSONObject, base: String, now: Long): JSONObject = when (o.optString("action")) {
        "get" -> {
            val posted = o.optJSONObject("song") ?: throw Fail(400, "Which song?")
            val s = songs[posted.optString("key")] ?: posted.takeIf { title(it).isNotBlank() && it.optString("key").isNotBlank() }
                ?: throw Fail(400, "Which song?")
            if (have(s) != null) throw Fail(409, "${title(s)} is already in your library.")
            val job = jobs.firstOrNull { it.busy && it.song.getString("key") == s.getString("key") } ?: queue(s, null, now)
            JSONObject().put("id", job.id).put("state", job.state)
        }
        "cancel" -> {
            val job = jobs.firstOrNull { it.id == o.optInt("id") } ?: throw Fail(404, "Your PC isn't getting that song.")
            cancel(job)
            JSONObject().put("id", job.id).put("state", job.state)
        }
        "album" -> {
            val a = album(o)
            albumJson(a, base).put("songs", JSONArray(a.songs.map { s ->
                JSONObject().put("key", s.getString("key")).put("title", title(s)).put("artist", artist(s))
                    .put("trackNo", s.optInt("trackNo")).put("duration", s.optInt("duration"))
                    .put("explicit", s.optBoolean("explicit")).put("have", have(s) != null)
            }))
        }
        "getalbum" -> {
            val a = album(o)
            val busy = jobs.filter { it.busy }.map { it.song.getString("key") }.toSet()
            val todo = a.songs.filter { have(it) == null && it.getString("key") !in busy }
            if (todo.isEmpty()) throw Fail(409,
                if (runs[a.key]?.any { it.busy } == true) "Your PC is already getting ${a.title}."
                else "Every song on ${a.title} is already in your library.")
            val queued = todo.mapIndexed { i, s -> queue(s, a.key, now + i * 400L) }
            runs[a.key] = runs[a.key].orEmpty().filter { it.busy } + queued
            JSONObject().put("queued", queued.size).put("album", a.title)
        }
        "cancelalbum" -> {
            val a = album(o)
            runs[a.key]?.forEach { cancel(it) }
            JSONObject().put("key", a.key).put("busy", false)
        }
        else -> throw Fail(400, "Your PC doesn't know that action.")
    }

    private fun album(o: JSONObject) = albums.firstOrNull { it.key == o.optString("key") }
        ?: throw Fail(404, "Your PC couldn't find that album.")

    private fun queue(s: JSONObject, album: String?, start: Long) = Job(nextJob++, s, album, start).also { jobs += it }

    private fun cancel(job: Job) {
        if (!job.busy) return
        job.state = "cancelled"
        job.percent = null
    }

    /** Moves the jobs along: queued, finding, downloading (percent rising), saving, then done with the song in the library. */
    fun tick(now: Long) {
        for (job in jobs.filter { it.busy }) {
            val t = now - job.start
            when {
                t < 300 -> { job.state = "queued"; job.percent = null }
                t < 900 -> { job.state = "finding"; job.percent = null }
                job.song.optBoolean("unavailable") -> { job.state = "error"; job.error = "Couldn't find a copy of this song" }
                t < 2400 -> { job.state = "downloading"; job.percent = ((t - 900) * 100 / 1500).toInt() }
                t < 2800 -> { job.state = "saving"; job.percent = 100 }
                else -> {
                    job.diskId = lib.add(job.song, now).getString("diskId")
                    job.state = "done"
                    job.percent = 100
                }
            }
        }
    }

    /** GET /api/getsong. */
    fun jobsJson(base: String): JSONObject {
        val js = JSONArray(jobs.map { j ->
            JSONObject().put("id", j.id).put("song", songJson(j.song, base)).put("state", j.state)
                .put("percent", j.percent ?: JSONObject.NULL).put("error", j.error ?: JSONObject.NULL)
                .put("diskId", j.diskId ?: JSONObject.NULL).put("album", j.album ?: JSONObject.NULL)
        })
        val al = JSONArray(runs.map { (key, list) ->
            JSONObject().put("key", key).put("title", albums.first { it.key == key }.title).put("total", list.size)
                .put("done", list.count { it.state == "done" }).put("failed", list.count { it.state == "error" })
                .put("busy", list.any { it.busy })
        })
        return JSONObject().put("jobs", js).put("albums", al)
    }
}
