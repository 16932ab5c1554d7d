package com.branonix.mobile.data

import com.branonix.mobile.player.PlayContext
import com.branonix.mobile.player.PlayerConn
import java.net.URLEncoder
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Catalog search and song fetching through the PC: browse and search the
 * catalog, ask the PC to get songs or whole albums into the library, and poll
 * the job list every 1.5s while anything is still busy.
 */
class GetSongs(
    private val net: Net,
    private val repo: Repo,
    private val player: PlayerConn,
) {
    /** The catalog switch, updated by the latest search. */
    private val _on = MutableStateFlow(false)
    val on: StateFlow<Boolean> = _on

    /** Live job list. */
    private val _jobs = MutableStateFlow<List<GetJob>>(emptyList())
    val jobs: StateFlow<List<GetJob>> = _jobs

    /** Album transfers by album key. */
    private val _albums = MutableStateFlow<Map<String, AlbumProgress>>(emptyMap())
    val albums: StateFlow<Map<String, AlbumProgress>> = _albums

    /** Query → song results cache. */
    private val cache = ConcurrentHashMap<String, List<CatSong>>()

    /** Query → catalog album results. */
    private val albumCache = ConcurrentHashMap<String, List<CatAlbum>>()

    /** Homepage cache, kept for 30 minutes. */
    private var homeCache: Pair<Long, CatHome>? = null

    /**
     * SupervisorJob keeps one failed launch from cancelling the polling loop or other requests.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var poller: Job? = null

    /** Job ids whose song plays as soon as it is ready. */
    private val playWhenDone = mutableSetOf<Int>()

    /** Job id → playlist id the song is added to once it is in the library. */
    private val addTo = HashMap<Int, String>()

    /**
     * In org.json a JSON null reads back through optString as the text "null", so that text counts
     * as no libId. A cover that doesn't start with "http" becomes null.
     */
    private fun song(s: JSONObject): CatSong = CatSong(
        key = s.optString("key"), title = s.optString("title"), artist = s.optString("artist"),
        album = s.optString("album"),
        cover = s.optString("cover").takeIf { it.startsWith("http") },
        duration = s.optInt("duration"), explicit = s.optBoolean("explicit"), json = s,
        libId = s.optString("libId").takeIf { it.isNotBlank() && it != "null" },
    )

    private fun albumOf(x: JSONObject): CatAlbum = CatAlbum(
        key = x.optString("key"), title = x.optString("title"), artist = x.optString("artist"),
        cover = x.optString("cover").takeIf { it.startsWith("http") },
        tracks = x.optInt("tracks"), year = x.optInt("year"), explicit = x.optBoolean("explicit"),
    )

    private fun songs(a: JSONArray?): List<CatSong> =
        if (a == null) emptyList() else (0 until a.length()).map { song(a.getJSONObject(it)) }

    private fun albumList(a: JSONArray?): List<CatAlbum> =
        if (a == null) emptyList() else (0 until a.length()).map { albumOf(a.getJSONObject(it)) }

    /** The catalog homepage, cached for 30 minutes; null when the catalog is off. */
    suspend fun home(): CatHome? {
        // 30 * 60_000 is 1,800,000 ms. A cached homepage younger than that is returned without a
        // request. Only an "on" response is cached, so while the catalog is off every call asks
        // again.
        if (homeCache != null && System.currentTimeMillis() - homeCache!!.first < 30 * 60_000)
            return homeCache!!.second
        val j = JSONObject(net.get("/api/catalog/home"))
        if (!j.optBoolean("on")) return null
        val h = CatHome(
            popular = songs(j.optJSONArray("popular")),
            picked = songs(j.optJSONArray("picked")),
            moreFrom = albumList(j.optJSONArray("moreFrom")),
            releases = albumList(j.optJSONArray("releases")),
            releasesTitle = j.optString("releasesTitle", "New releases"),
        )
        homeCache = System.currentTimeMillis() to h
        return h
    }

    /** An artist's popular songs and albums; null when the catalog is off. */
    suspend fun artist(name: String): CatArtist? {
        val j = JSONObject(net.get("/api/catalog/artist?name=" + URLEncoder.encode(name, "UTF-8")))
        if (!j.optBoolean("on")) return null
        return CatArtist(
            popular = songs(j.optJSONArray("popular")),
            albums = albumList(j.optJSONArray("albums")),
        )
    }

    /** Catalog songs recommended for the given artists. */
    suspend fun recommend(artists: List<String>): List<CatSong> {
        // The artists are joined with "|" before encoding: ["A", "B"] becomes "A|B", sent as
        // "A%7CB".
        val j = JSONObject(net.get(
            "/api/catalog/recommend?artists=" + URLEncoder.encode(artists.joinToString("|"), "UTF-8")))
        return songs(j.optJSONArray("songs"))
    }

    /** Catalog album search, cached per query. */
    suspend fun searchAlbums(q: String): List<CatAlbum> {
        val query = q.trim().lowercase()
        if (query.length < 2) return emptyList()
        albumCache[query]?.let { return it }
        val j = JSONObject(net.get("/api/catalog/albums?q=" + URLEncoder.encode(query, "UTF-8")))
        val a = j.optJSONArray("albums") ?: return emptyList()
        return albumList(a).also { albumCache[query] = it }
    }

    /** An album's track list — `action:"album"`. */
    suspend fun album(key: String): AlbumDetail {
        val j = JSONObject(net.post("/api/getsong", JSONObject().put("action", "album").put("key", key)))
        errorIn(j)?.let { throw Exception(it) }
        val a = j.optJSONArray("songs") ?: JSONArray()
        return AlbumDetail(
            key = key, title = j.optString("title"), artist = j.optString("artist"),
            cover = j.optString("cover").takeIf { s -> s.startsWith("http") },
            year = j.optInt("year"),
            songs = (0 until a.length()).map { x ->
                val s = a.getJSONObject(x)
                AlbumSong(s.optString("key"), s.optString("title"), s.optString("artist"),
                    s.optInt("trackNo"), s.optInt("duration"), s.optBoolean("explicit"),
                    s.optBoolean("have"))
            },
        )
    }

    /** Ask the PC to get a whole album — `action:"getalbum"` — then start polling. */
    fun getAlbum(key: String) = scope.launch {
        try {
            val j = JSONObject(net.post("/api/getsong",
                JSONObject().put("action", "getalbum").put("key", key)))
            errorIn(j)?.let { throw Exception(it) }
            repo.say("Getting ${j.optInt("queued")} songs from ${j.optString("album")}…")
            poll()
        } catch (e: Exception) { repo.say(e.message ?: "Your PC couldn't get that album.") }
    }

    /** Stop an album transfer — `action:"cancelalbum"`. */
    fun cancelAlbum(key: String) = scope.launch {
        // A failed cancel is ignored. The poll still runs so the job list shows the current state.
        runCatching { net.post("/api/getsong", JSONObject().put("action", "cancelalbum").put("key", key)) }
        poll()
    }

    /** Search the catalog (cached per query); also updates [on]. */
    suspend fun search(q: String): List<CatSong> {
        // The cache key is trimmed and lowercased, so " AB " and "ab" share an entry. Queries
        // under 2 characters never reach the network.
        val query = q.trim().lowercase()
        if (query.length < 2) return emptyList()
        cache[query]?.let { return it }
        val j = JSONObject(net.get("/api/catalog/search?q=" + URLEncoder.encode(query, "UTF-8")))
        // The switch is only updated on a cache miss. A cached query leaves [on] as it was.
        _on.value = j.optBoolean("on")
        // A response with no songs array gives an empty list, which is not cached, so the query is
        // asked again next time.
        val a = j.optJSONArray("songs") ?: return emptyList()
        return (0 until a.length()).map { song(a.getJSONObject(it)) }.also { cache[query] = it }
    }

    /** Ask the PC to get a song — `action:"get"` — then start polling. With
     *  [toPlaylist] set the song is added to that playlist once it is in the
     *  library; without it the song plays as soon as it is ready. */
    fun get(s: CatSong, toPlaylist: String? = null) = scope.launch {
        try {
            val j = JSONObject(net.post("/api/getsong", JSONObject().put("action", "get").put("song", s.json)))
            errorIn(j)?.let { throw Exception(it) }
            if (toPlaylist != null) {
                // The job id comes from the PC's reply. If it is missing, optInt gives 0.
                synchronized(addTo) { addTo[j.optInt("id")] = toPlaylist }
                repo.say("Getting ${s.title}: it goes into the playlist when it's ready")
            } else {
                synchronized(playWhenDone) { playWhenDone.add(j.optInt("id")) }
            }
            poll()
        } catch (e: Exception) {
            repo.say(e.message ?: "Your PC couldn't get that song.")
        }
    }

    /** Cancel one job — `action:"cancel"`. */
    fun cancel(id: Int) = scope.launch {
        runCatching {
            net.post("/api/getsong", JSONObject().put("action", "cancel").put("id", id))
        }
        poll()
    }

    /** Start the progress loop if it isn't already running. The loop ends itself
     *  once nothing is in a busy state. */
    @Synchronized
    private fun poll() {
        // Guarded by @Synchronized, this keeps a single polling loop. Callers that arrive while it
        // runs rely on that loop to pick up their new job.
        if (poller?.isActive == true) return
        poller = scope.launch {
            while (true) {
                // These are snapshots from before the fetch. Messages fire only on a change from a
                // state seen on an earlier round. A job first seen already "done" or "error"
                // triggers nothing.
                val prev = _jobs.value.associate { it.id to it.state }
                val prevAlbums = _albums.value
                // a request that fails (the PC out of reach for a moment) is tried again after the same pause
                val text = try { net.get("/api/getsong") } catch (_: Throwable) { delay(1500); continue }
                val list = parseJobs(text)
                _jobs.value = list
                _albums.value = parseAlbums(text)
                for (j in list) {
                    val was = prev[j.id]
                    // When was is null, the job is new to this list, so there is no transition to
                    // report.
                    if (was != null && was != j.state) {
                        if (j.state == "done") done(j)
                        // Album tracks that fail are not announced one by one. The album summary
                        // reports the failed count.
                        if (j.state == "error" && j.album == null) repo.say("Couldn't get ${j.title}: ${j.error}")
                    }
                }
                // an album whose transfer just settled — say so, once, with the count
                for (al in _albums.value.values) {
                    val was = prevAlbums[al.key]
                    // An album transfer has just gone from busy to settled. The album and home
                    // caches are dropped so the next search or homepage fetches fresh data.
                    if (was?.busy == true && !al.busy) {
                        albumCache.clear(); homeCache = null
                        repo.say("${al.title}: ${al.done} songs added" +
                            if (al.failed > 0) ", ${al.failed} couldn't be found" else "")
                    }
                }
                // stop polling once nothing is still working
                if (list.any { it.busy }) { delay(1500) } else { _albums.value = _albums.value; return@launch }
            }
        }
    }

    /** A job finished: refresh the library, then add the song to its playlist or play it. */
    private suspend fun done(j: GetJob) {
        // Cached search results may describe the library before this song arrived, so both caches
        // are cleared.
        cache.clear(); albumCache.clear()
        // Waits for the library refresh to finish. Otherwise diskId may not yet resolve in byId.
        repo.refresh().join()
        // Both entries are removed whatever happens next, so finished job ids don't build up in
        // the maps.
        val playMe = synchronized(playWhenDone) { playWhenDone.remove(j.id) }
        val t = j.diskId?.let { repo.library.value?.byId?.get(it) }
        val playlistId = synchronized(addTo) { addTo.remove(j.id) }
        // The playlist path returns early. The song neither plays nor gets the "in your library"
        // message. It is added only if the playlist still exists in me.
        if (playlistId != null && t != null) {
            repo.me.value.playlists.firstOrNull { it.id == playlistId }?.let { repo.addToPlaylist(it, listOf(t.id)) }
            return
        } else if (playMe && t != null) {
            // Playback is started on the main thread.
            withContext(Dispatchers.Main) { player.play(listOf(t), 0, PlayContext("search", t.title, "search")) }
        }
        if (j.album == null) repo.say("${j.title} is in your library now")   // album tracks are reported by the album summary
    }

    /** The response's error text, or null when there is none. */
    private fun errorIn(o: JSONObject): String? =
        if (o.isNull("error")) null else o.optString("error").takeIf { it.isNotBlank() }

    private fun parseJobs(text: String): List<GetJob> {
        val a = JSONObject(text).optJSONArray("jobs") ?: return emptyList()
        return (0 until a.length()).map {
            val x = a.getJSONObject(it)
            val s = x.optJSONObject("song")
            GetJob(
                id = x.optInt("id"),
                key = s?.optString("key") ?: "",
                title = s?.optString("title") ?: "",
                state = x.optString("state"),
                percent = if (x.isNull("percent")) null else x.optInt("percent"),
                error = x.optString("error").takeIf { it.isNotBlank() && it != "null" },
                diskId = x.optString("diskId").takeIf { it.isNotBlank() && it != "null" },
                album = x.optString("album").takeIf { it.isNotBlank() && it != "null" },
            )
        }
    }

    private fun parseAlbums(text: String): Map<String, AlbumProgress> {
        val a = JSONObject(text).optJSONArray("albums") ?: return emptyMap()
        // A LinkedHashMap keeps the PC's order. A repeated key keeps the last entry.
        val m = LinkedHashMap<String, AlbumProgress>()
        for (x in 0 until a.length()) {
            val o = a.getJSONObject(x)
            val k = o.optString("key")
            m[k] = AlbumProgress(k, o.optString("title"), o.optInt("total"),
                o.optInt("done"), o.optInt("failed"), o.optBoolean("busy"))
        }
        return m
    }
}
