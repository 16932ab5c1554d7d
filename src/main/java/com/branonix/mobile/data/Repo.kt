/*
 * Holds the music library, the user's saved state (likes and playlists), recents, lyrics-change
 * times and a one-shot message as StateFlows for the UI to observe. On construction it loads the
 * cached library and me.json from app storage in the background. refresh() downloads the library,
 * caches the raw text and then pulls the user's state. Like and playlist edits change the local
 * state at once, then post an action whose reply replaces that state through applyMe's revision
 * check; if the post fails, a message is shown and the state is fetched again. Recents are written
 * back to the store on every change.
 */
package com.branonix.mobile.data

import android.content.Context
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Owns the library (cached on disk so it opens offline),
 * your saved state (mirrored to your PC when reachable), and lyrics.
 */
class Repo(context: Context, internal val net: Net, private val store: Store) {
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and IO suits the file and
     * network work done here.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val cacheFile = File(context.filesDir, "library.json")

    private val _library = MutableStateFlow<Library?>(null)
    val library: StateFlow<Library?> = _library
    private val _me = MutableStateFlow(Me())
    val me: StateFlow<Me> = _me
    private val _loading = MutableStateFlow(false)
    val loading: StateFlow<Boolean> = _loading
    private val _message = MutableStateFlow<String?>(null)
    val message: StateFlow<String?> = _message
    /** id -> ms when its lyrics last changed; only newer times are kept. */
    private val _lyricsChanged = MutableStateFlow<Map<String, Long>>(emptyMap())
    val lyricsChanged: StateFlow<Map<String, Long>> = _lyricsChanged
    fun lyricsChanged(id: String, at: Long) {
        // A missing id counts as 0, so only a strictly later time is stored: with 500 stored, 400
        // or 500 is ignored and 600 replaces it.
        if ((_lyricsChanged.value[id] ?: 0L) >= at) return
        _lyricsChanged.value = _lyricsChanged.value + (id to at)
    }
    /** Newest-first recents, including "playlist:<id>" entries. */
    private val _recents = MutableStateFlow(store.recents)
    val recents: StateFlow<List<String>> = _recents

    init {
        scope.launch {
            // Each cache file is read inside its own runCatching, so a corrupt library.json still
            // lets me.json load and simply leaves its flow at the default.
            runCatching {
                if (cacheFile.exists()) _library.value = Library.parse(cacheFile.readText())
            }
            runCatching {
                val f = File(cacheFile.parentFile, "me.json")
                if (f.exists()) _me.value = Me.from(JSONObject(f.readText()))
            }
        }
    }

    fun say(text: String) { _message.value = text }
    fun messageShown() { _message.value = null }

    fun refresh(): Job = scope.launch {
        // When unpaired it returns before touching loading, so no spinner is shown.
        if (!net.isPaired) return@launch
        _loading.value = true
        try {
            val raw = net.get("/api/library")
            _library.value = Library.parse(raw)
            // The cache is written only after parsing succeeds, so an unreadable response never
            // replaces the last good copy.
            cacheFile.writeText(raw)
            refreshMe()
        } catch (e: Exception) {
            // The error is shown only when nothing is loaded; with a library already shown, a
            // failed refresh is silent.
            if (_library.value == null) say(e.message ?: "Couldn't load your music.")
        } finally {
            _loading.value = false
        }
    }

    suspend fun refreshMe() {
        // Failures are swallowed, so the current state stays as it is.
        runCatching { applyMe(net.get("/api/me")) }
    }

    /**
     * Adopt a snapshot from the PC, unless it has an older rev than the
     * current (non-negative) one.
     */
    private fun applyMe(raw: String) {
        val next = Me.from(JSONObject(raw))
        // Only an older rev is refused, and only while the current rev is non-negative: with
        // current 5, rev 3 is dropped and rev 5 is adopted; with current -1, any rev is adopted.
        if (next.rev < _me.value.rev && _me.value.rev >= 0) return
        _me.value = next
        // The raw reply is cached so the startup read parses the same format.
        runCatching { File(cacheFile.parentFile, "me.json").writeText(raw) }
    }

    // ----- likes ------------------------------------------------------------

    fun isLiked(id: String): Boolean = id in _me.value.likes

    /**
     * Ordered by like time, newest first; liked ids missing from the library are dropped.
     */
    fun likedTracks(lib: Library, me: Me): List<Track> =
        me.likes.entries.sortedByDescending { it.value }
            .mapNotNull { lib.byId[it.key] }

    fun toggleLike(t: Track) {
        val wasLiked = isLiked(t.id)
        // Optimistic: update locally at once, the PC catches up.
        _me.value = _me.value.copy(
            likes = if (wasLiked) _me.value.likes - t.id
            else _me.value.likes + (t.id to System.currentTimeMillis())
        )
        say(if (!wasLiked) "Added to Liked Songs" else "Removed from Liked Songs")
        // The new absolute state is sent rather than a toggle, so the PC does not depend on its
        // own current value.
        meAction(JSONObject().put("action", "like").put("id", t.id).put("liked", !wasLiked))
    }

    // ----- playlists --------------------------------------------------------

    fun createPlaylist(name: String, ids: List<String> = emptyList(), then: (String) -> Unit = {}) {
        // A UUID without dashes is 32 hex characters; the first 12 form the id.
        val id = UUID.randomUUID().toString().replace("-", "").take(12)
        val now = System.currentTimeMillis()
        _me.value = _me.value.copy(
            playlists = _me.value.playlists + Playlist(id, name, ids, now, now)
        )
        meAction(
            JSONObject().put("action", "createPlaylist").put("id", id)
                .put("name", name).put("items", items(ids))
        )
        // The callback runs right away with the new id, before the post has finished.
        then(id)
    }

    fun addToPlaylist(p: Playlist, ids: List<String>) {
        // Only ids not already in the playlist are appended, so re-adding a track is reported
        // instead of duplicated.
        val fresh = ids.filter { it !in p.items }
        if (fresh.isEmpty()) return say("Already in ${p.name}")
        savePlaylist(p.copy(items = p.items + fresh))
        say("Added to ${p.name}")
    }

    /**
     * List minus removes the first occurrence of id.
     */
    fun removeFromPlaylist(p: Playlist, id: String) = savePlaylist(p.copy(items = p.items - id))

    /**
     * A blank name keeps the old one.
     */
    fun renamePlaylist(p: Playlist, name: String) =
        savePlaylist(p.copy(name = name.trim().ifBlank { p.name }))

    private fun savePlaylist(p: Playlist) {
        _me.value = _me.value.copy(playlists = _me.value.playlists.map { if (it.id == p.id) p else it })
        meAction(
            JSONObject().put("action", "updatePlaylist").put("id", p.id)
                .put("name", p.name).put("items", items(p.items))
        )
    }

    fun deletePlaylist(p: Playlist) {
        _me.value = _me.value.copy(playlists = _me.value.playlists.filterNot { it.id == p.id })
        // The playlist's recents entry is removed as well and persisted.
        _recents.value = _recents.value - "playlist:${p.id}"
        store.recents = _recents.value
        meAction(JSONObject().put("action", "deletePlaylist").put("id", p.id))
    }

    private fun items(ids: List<String>) = JSONArray().apply {
        val now = System.currentTimeMillis()
        // Every item gets the same addedAt, taken when the array is built, including items already
        // in an updated playlist.
        ids.forEach { put(JSONObject().put("id", it).put("addedAt", now)) }
    }

    private fun meAction(body: JSONObject): Job = scope.launch {
        try {
            applyMe(net.post("/api/me", body))
        } catch (e: Exception) {
            say("Couldn't save to your PC: ${e.message}")
            // Fetching the PC's copy replaces the optimistic local change.
            refreshMe()   // optimistic reconcile
        }
    }

    // ----- recents ----------------------------------------------------------

    fun opened(ref: String) {
        // Moves ref to the front, removes its earlier copy and keeps at most 30 entries.
        _recents.value = (listOf(ref) + _recents.value.filterNot { it == ref }).take(30)
        store.recents = _recents.value
    }

    // ----- lyrics -----------------------------------------------------------

    /** Lyrics for a track, loaded off the main thread. */
    suspend fun lyrics(t: Track): Lyrics? = withContext(Dispatchers.IO) {
        loadLyrics(t, this@Repo)
    }

    /** Minimal LRC parse (line timestamps only). */
    internal fun parseLrc(lrc: String): List<LyricLine> {
        // Matches [m:s] or [m:s.frac]. "[01:02.5]Hi" gives t = 62.5 with text "Hi"; a line with
        // two stamps gives two entries with the same text, and a line without stamps gives none.
        val re = Regex("""\[(\d+):(\d+(?:\.\d+)?)]""")
        val out = mutableListOf<LyricLine>()
        for (raw in lrc.lines()) {
            val times = re.findAll(raw).map {
                it.groupValues[1].toInt() * 60 + it.groupValues[2].toDouble()
            }.toList()
            val text = raw.replace(re, "").trim()
            for (s in times) out += LyricLine(s, Double.NaN, text, emptyList())
        }
        return out
    }

    /** Distribute a line's time across its words. */
    internal fun withWordTimes(lines: List<LyricLine>): List<LyricLine> = lines.mapIndexed { i, l ->
        if (l.words.isNotEmpty())
            // Lines that already have words keep their end, or take the last word's end when it is
            // NaN.
            l.copy(end = if (!l.end.isNaN()) l.end else l.words.last().end)
        else {
            val toks = l.text.split(Regex("\\s+")).filter { it.isNotBlank() }
            // Each token is counted with one extra character for its space: "hello world" gives
            // 12.
            val chars = toks.sumOf { it.length + 1 }.coerceAtLeast(1)
            // Reading-time estimate with a floor: 12 characters gives 1.3 s.
            val dur = (0.075 * chars + 0.4).coerceAtLeast(1.2)
            val limit = (lines.getOrNull(i + 1)?.let { it.t - l.t - 0.15 } ?: dur)
                .coerceIn(0.6, dur * 1.6)
            var cur = l.t
            val words = toks.map { tok ->
                val d = (tok.length + 1) * limit / chars
                Word(cur, cur + d, tok).also { cur += d }
            }
            l.copy(end = cur, words = words)
        }
    }
}
