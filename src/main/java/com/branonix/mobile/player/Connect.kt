package com.branonix.mobile.player

import android.os.Build
import com.branonix.mobile.data.Net
import com.branonix.mobile.data.Repo
import com.branonix.mobile.data.Store
import java.net.URLEncoder
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChangedBy
import org.json.JSONArray
import org.json.JSONObject

/**
 * Keeps this phone in the server's device table: polls it, reports local playback while playing,
 * and sends and runs commands between devices.
 */
class Connect(private val net: Net, private val repo: Repo, internal val player: PlayerConn, private val store: Store) {

    private val _devices = MutableStateFlow<List<Device>>(emptyList())
    /** Every device we know about, with the one the phone itself is on left out. */
    val devices: StateFlow<List<Device>> = _devices

    val deviceId = store.connectId
    private val name = Build.MODEL ?: "Phone"
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    // commands go out one at a time, in the order they were given (two volume steps must not cross)
    private val inOrder = Mutex()
    private var loopJob: Job? = null
    // Revision of the table from the last reply, sent back with each poll.
    private var rev = 0L
    @Volatile internal var lastLocal = 0L
    // After taking playback back from a Cast device, syncCast leaves it alone until this time.
    private var castHoldUntil = 0L
    fun start() {
        if (loopJob?.isActive == true) return

        // Poll the device table, announcing this phone with each request.
        loopJob = scope.launch { while (isActive) {
            // While unpaired, the loop only waits and checks again.
            if (!net.isPaired) { delay(5000); continue }
            try {
                val qs = "device=$deviceId&name=${enc(name)}&kind=phone&since=$rev"
                // After a successful reply the next poll starts at once. Only a failure waits.
                apply(JSONObject(net.get("/api/connect?$qs"))); } catch (_: Exception) { delay(5000) }
        } }

        // Watch for local changes of track, play state or index.
        scope.launch {
            val lastPlaying = AtomicReference<Boolean?>(false)
            player.state.distinctUntilChangedBy { Triple(it.current, it.playing, it.index) }
                .collect(ConnectPlayStateCollector(lastPlaying, this@Connect))
        }

        // While playing here, report the state every 15 seconds.
        scope.launch { while (isActive) {
            delay(15000)
            if (player.state.value.playing) report()
        } }
    }

    /**
     * Form encoding turns spaces into "+".
     */
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
    /** Applies a reply from the server's device table. */
    private suspend fun apply(o: JSONObject) {
        // skew is local minus server time, so local minus skew reads the server clock. Example:
        // local 1_000, server 800 gives skew 200. With no "now" in the reply, skew comes out near
        // zero.
        rev = o.optLong("rev"); skew = System.currentTimeMillis() - o.optLong("now", System.currentTimeMillis())
        val ds = o.optJSONArray("devices") ?: JSONArray()
        // Duplicates are collapsed before this phone is filtered out.
        _devices.value = dedupe((0 until ds.length()).map { parseDevice(ds.getJSONObject(it)) }
            // Leave this phone out of the list.
            .filter { it.id != deviceId })
        // Tell the repo which lyrics changed.
        o.optJSONArray("lyrics")?.let { for (i in 0 until it.length()) it.optJSONObject(i)?.let { r -> repo.lyricsChanged(r.optString("id"), r.optLong("at")) } }
        val cmds = o.optJSONArray("commands") ?: JSONArray()
        // Commands run one by one on the main thread, in the order the server listed them.
        for (i in 0 until cmds.length()) { withContext(Dispatchers.Main) { handle(cmds.getJSONObject(i)) } }
        withContext(Dispatchers.Main) { syncCast() }
    }

    private fun parseDevice(d: JSONObject): Device {
        val st = d.optJSONObject("state")?.let { s ->
            val q = s.optJSONArray("queue") ?: JSONArray()
            val ctx = s.optJSONObject("context")
            DevState(
                s.optString("track").takeIf { it.isNotBlank() && it != "null" },
                s.optDouble("position", 0.0),
                s.optDouble("duration", 0.0),
                s.optBoolean("playing"),
                s.optLong("at"),
                s.optLong("changed", s.optLong("at")),
                (0 until q.length()).map { q.getString(it) },
                s.optInt("index"),
                ctx?.optString("kind") ?: "",
                ctx?.optString("name")?.takeIf { it.isNotBlank() },
                refFromWire(ctx?.optString("ref")),
                if (s.isNull("volume")) null else s.optDouble("volume"),
            )
        }
        // A missing name shows as "Device". An owner that reads "null" becomes no owner.
        return Device(d.getString("id"), d.optString("name", "Device"), d.optString("kind"), d.optString("model"), st,
            d.optString("owner").takeIf { it.isNotBlank() && it != "null" }, d.optLong("seen"), d.optBoolean("visible"))
    }

    // Difference between this phone's clock and the server's.
    private var skew = 0L
    /**
     * Attaches the player to a Cast device owned by this phone that has a track and is playing, or,
     * unless this phone is playing itself, was heard from in the last 30 minutes. Detaches it otherwise.
     */
    private fun syncCast() {
        // Inside the hold window the current cast attachment is left as it is.
        if (System.currentTimeMillis() < castHoldUntil) return
        // A phone that is casting does not count as playing here.
        val playingHere = player.casting == null && player.state.value.playing
        val d = _devices.value.firstOrNull {
            it.kind == "cast" && it.owner == deviceId && it.state?.track != null
                && (it.state.playing || (!playingHere && System.currentTimeMillis() - skew - it.state.at < 30 * 60_000))
        } ?: run {
            if (player.casting != null) player.setCast(null)
            return
        }
        // Safe because the match above required a non-null track.
        val s = d.state!!

        player.setCast(CastLink(
            id = d.id,
            name = d.name,
            track = s.track,
            playing = s.playing,
            positionMs = { (live(d).coerceIn(0.0, if (s.duration > 0) s.duration else Double.MAX_VALUE) * 1000).toLong() },
            durationMs = (s.duration * 1000).toLong(),
            queue = s.queue,
            index = s.index,
            context = s.contextName?.let { PlayContext(s.contextKind.ifBlank { "playlist" }, it, s.contextRef) },
            send = { cmd, extra -> send(d.id, cmd, extra) },
        ))
    }

    internal fun stateJson(): JSONObject? {
        // While casting, this returns null and report posts a JSON null state.
        if (player.casting != null) return null
        val s = player.state.value
        val cur = s.current ?: return null
        // The current track leads the queue, so the index sent is always 0.
        val queue = JSONArray().put(cur)
        // At most 300 upcoming tracks.
        s.upNext.take(300).forEach { queue.put(it.id) }
        // Milliseconds are converted to the seconds the wire uses.
        return JSONObject().put("track", cur).put("position", player.position / 1000.0).put("duration", player.duration / 1000.0)
            .put("playing", s.playing).put("queue", queue).put("index", 0)
            .put("context", s.context?.let { JSONObject().put("kind", it.kind).put("name", it.name).put("ref", refToWire(it.ref)) })
            .put("shuffle", s.shuffle)
    }

    /** Sends this phone's state to the server and applies the reply. */
    fun report(): Job = scope.launch {
        // The player state is read on the main thread.
        val st = withContext(Dispatchers.Main, ConnectStateJson(this@Connect))
        try {
            apply(JSONObject(net.post("/api/connect", JSONObject().put("device", deviceId).put("name", name).put("kind", "phone").put("state", st ?: JSONObject.NULL))))
        } catch (_: Throwable) { /* offline; the tick loop will try again */ }
    }

    /** Runs one command addressed to this phone. Called on the main thread. */
    private fun handle(c: JSONObject) {
        when (c.optString("cmd")) {
            "pause" -> player.pause()
            "play" -> player.resume()
            "prev" -> player.previous()
            "next" -> player.next()
            "seek" -> player.seek((c.optDouble("position", 0.0) * 1000).toLong())
            "volume" -> player.setVolume(c.optDouble("level", 1.0).toFloat())
            "load" -> {
                val q = c.optJSONArray("queue") ?: JSONArray()
                val ctx = c.optJSONObject("context")
                loadHere((0 until q.length()).map { q.getString(it) }, c.optInt("index"), c.optDouble("position", 0.0),
                    ctx?.optString("kind") ?: "", ctx?.optString("name"), refFromWire(ctx?.optString("ref")))
            }
        }
    }
    /** Starts the given queue here, from the given index and position. */
    private fun loadHere(ids: List<String>, index: Int, position: Double, kind: String, ctxName: String?, ctxRef: String? = null): Boolean {
        val lib = repo.library.value ?: run { repo.say("Your music is still loading. Try again in a moment."); return false }
        // Tracks missing from the library are dropped, so the start track is found again by its id.
        val pinned = ids.getOrNull(index)
        val q = ids.mapNotNull { lib.byId[it] }
        // A missing or out-of-range start index gives a null pinned id and idx -1, which is
        // rejected. With duplicate ids, the first copy is chosen.
        val idx = q.indexOfFirst { it.id == pinned }
        if (q.isEmpty() || idx < 0) {
            repo.say("Those songs aren't on your PC's music list.")
            return false
        }
        val ctx = ctxName?.let { PlayContext(kind.ifBlank { "playlist" }, it, ctxRef) }
        player.play(q, idx, ctx, false, (position * 1000).toLong())
        return true
    }
    /** Where a device's playback position stands now, in seconds, by our own clock. */
    fun live(d: Device): Double {
        val s = d.state ?: return 0.0
        // A playing device's position runs on from its report, with the time measured on the
        // server clock. Example: position 30 s, at 10_000, local now 16_000, skew 1_000 gives 30 +
        // 5 = 35 s.
        return if (s.playing) s.position + (System.currentTimeMillis() - skew - s.at) / 1000.0
        else s.position
    }

    fun active(list: List<Device>, playingHere: Boolean): Device? {
        val withTrack = list.filter { it.state?.track != null && it.owner != deviceId }
        // A device that is playing, the most recently updated one.
        withTrack.filter { it.state!!.playing }.maxByOrNull { it.state!!.at }?.let { return it }
        if (playingHere) return null
        // Otherwise one heard from in the last five minutes that changed after our last local change.
        return withTrack.filter { System.currentTimeMillis() - skew - it.state!!.at < 5 * 60_000 && it.state!!.changed + skew > lastLocal }.maxByOrNull { it.state!!.at }
    }

    /** Sends a command to another device; extra adds fields to it. */
    fun send(target: String, cmd: String, extra: (JSONObject) -> Unit = {}): Job = scope.launch(start = CoroutineStart.UNDISPATCHED) { inOrder.withLock {
        try {
            val o = JSONObject().put("from", deviceId).put("target", target).put("cmd", cmd)
            extra(o); apply(JSONObject(net.post("/api/connect/command", o)))
        } catch (e: Exception) { repo.say(e.message ?: "That didn't work.") }
    } }

    /**
     * Start whatever another device is playing, continuing from where it is, and release the place it
     * came from.
     */
    fun takeOver(d: Device) {
        val s = d.state ?: return
        // The hold keeps syncCast from attaching this same Cast device again before its reported
        // state stops showing it as playing.
        if (player.casting?.id == d.id) {
            // Stop casting to it, and keep syncCast from attaching again for a few seconds.
            castHoldUntil = System.currentTimeMillis() + 5000
            player.setCast(null)
        }
        // The other device is paused and released only after the load worked here, so a failed
        // load leaves it playing.
        if (loadHere(s.queue, s.index, live(d), s.contextKind, s.contextName, s.contextRef)) send(d.id, "pause") { it.put("release", true) }
    }

    /**
     * Put what is playing here, or on the active device, on another device.
     */
    fun sendTo(d: Device) {
        val casting = player.casting
        // While casting, local playback is not used as the source. The source comes from the Cast
        // device instead.
        val here = if (casting != null) PlayState() else player.state.value
        // This only matches while casting, since no device id equals null.
        val castTarget = _devices.value.firstOrNull { it.id == casting?.id }
        val target = castTarget ?: active(_devices.value, here.playing)
        val toCast = d.kind == "cast"

        if (here.playing && here.current != null) {
            val s = stateJson() ?: return
            if (toCast) {
                // Local playback stops before a Cast device takes over.
                player.pause()
            }
            send(d.id, "load") {
                it.put("queue", s.getJSONArray("queue")); it.put("index", 0)
                it.put("position", s.getDouble("position"));
                it.put("context", s.opt("context")); it.put("playing", true)
            }
        } else if (target != null && target.state != null) {
            // Move what is playing on another device.
            if (target.id == d.id) return
            val s = target.state
            if (toCast) {
                // The old device is released before the Cast device is told to load.
                send(target.id, "pause") { it.put("release", true) }
            }
            send(d.id, "load") { it.put("queue", JSONArray(s.queue)); it.put("index", s.index)
                // A missing context name goes out as an empty string.
                it.put("position", live(target)); it.put("context", JSONObject().put("kind", s.contextKind).put("name", s.contextName ?: "").put("ref", refToWire(s.contextRef)))
                it.put("playing", true) }
        } else {
            if (here.current == null) { repo.say("Play something first"); return }
            val s = stateJson() ?: return
            send(d.id, "load") { it.put("queue", s.getJSONArray("queue")); it.put("index", 0)
                it.put("position", s.getDouble("position")); it.put("context", s.opt("context")) }
        }
        repo.say("Playing on " + d.name)
    }

    /** Pauses every other device that is playing. */
    internal fun pauseOthers() {
        // The list never holds this phone, so only other devices are paused.
        _devices.value.forEach { it.state?.takeIf { s -> s.playing }?.let { s -> send(it.id, "pause") { j -> j.put("release", true) } } }
    }
}

// Maps local context refs to and from their wire form.
fun refToWire(ref: String?): String? {
    if (ref.isNullOrBlank()) return null
    if (ref == "all") return "songs"
    if (ref.startsWith("playlist:")) return "pl:" + ref.removePrefix("playlist:")
    return ref
}

fun refFromWire(ref: String?): String? {
    // A JSON null read through optString comes back as the text "null", so that text counts as no
    // ref.
    if (ref.isNullOrBlank() || ref == "null") return null
    if (ref == "songs") return "all"
    if (ref.startsWith("pl:")) return "playlist:" + ref.removePrefix("pl:")
    // "popular:" refs are read as "artist:" and go out again unchanged as "artist:".
    if (ref.startsWith("popular:")) return "artist:" + ref.removePrefix("popular:")
    return ref
}

/** Ranking: playing > visible > has a track. */
private fun dedupeRank(d: Device): Int =
    (if (d.state?.playing == true) 4 else 0) + (if (d.visible) 2 else 0) +
        (if (d.state?.track == null) 0 else 1)

/** Collapse duplicate pc endpoints by name, keeping the highest-ranked one
 * (most recently seen on ties). Other endpoints pass through. */
internal fun dedupe(list: List<Device>): List<Device> {
    // Every kind other than "pc" passes through untouched, and those devices come first in the
    // result.
    val (pc, casts) = list.partition { it.kind == "pc" }
    val best = pc.groupBy { it.name }.values.map { group ->
        group.maxWith(compareBy<Device>({ dedupeRank(it) }, { it.seen }))
    }
    return casts + best
}
