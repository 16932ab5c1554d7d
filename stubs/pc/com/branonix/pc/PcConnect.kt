// Stand-in for the Branonix PC app (not the real thing): its Connect device table. Phones announce themselves
// and report their playback; the PC's own player and a cast speaker it drives obey commands and play on the
// clock (the PC's starting pauses the others; a player told to pause with release lets go of its track);
// commands for phones wait in the table until that phone next asks. Callers hold PcServer's lock.
package com.branonix.pc

import org.json.JSONArray
import org.json.JSONObject

class PcConnect(private val lib: PcLibrary, pcName: String, start: Long, private val onChange: () -> Unit) {
    companion object {
        const val PC_ID = "pc"
        const val CAST_ID = "cast-living-room"
        val COMMANDS = setOf("pause", "play", "next", "prev", "seek", "volume", "load")
    }

    /** A player the PC runs itself: its own speakers, or the cast speaker. Positions are as of [at]. */
    inner class Player {
        var queue: List<String> = emptyList()
        var index = 0
        var position = 0.0
        var playing = false
        var at = 0L
        var changed = 0L
        var volume = 1.0
        var context: Any = JSONObject.NULL
        val track get() = queue.getOrNull(index)

        fun duration() = lib.byId(track)?.optDouble("duration", 0.0) ?: 0.0
        fun live(now: Long) = if (playing) position + (now - at) / 1000.0 else position

        /** Goes on to the next track whenever one has played to its end; true when anything moved. */
        fun settle(now: Long): Boolean {
            var moved = false
            while (playing) {
                val d = duration()
                if (d <= 0) break
                val end = at + ((d - position) * 1000).toLong()
                if (end > now) break
                if (index + 1 < queue.size) index++ else playing = false
                position = 0.0
                at = end
                changed = end
                moved = true
            }
            return moved
        }

        fun obey(c: JSONObject, now: Long) {
            settle(now)
            position = live(now)
            at = now
            when (c.optString("cmd")) {
                // with release it lets go of what it held: no track any more, so nothing attaches to it
                "pause" -> { playing = false; if (c.optBoolean("release")) { queue = emptyList(); index = 0; position = 0.0; context = JSONObject.NULL } }
                "play" -> playing = track != null
                "next" -> { if (index + 1 < queue.size) index++ else playing = false; position = 0.0 }
                "prev" -> { if (position <= 3 && index > 0) index--; position = 0.0 }
                "seek" -> position = c.optDouble("position", 0.0).coerceAtLeast(0.0).let { p -> if (duration() > 0) p.coerceAtMost(duration()) else p }
                "volume" -> volume = c.optDouble("level", volume).coerceIn(0.0, 1.0)
                "load" -> {
                    queue = c.optJSONArray("queue").strings()
                    index = c.optInt("index").coerceIn(0, (queue.size - 1).coerceAtLeast(0))
                    position = c.optDouble("position", 0.0).coerceAtLeast(0.0)
                    context = c.optJSONObject("context") ?: JSONObject.NULL
                    playing = track != null && c.optBoolean("playing", true)
                }
            }
            if (c.optString("cmd") != "volume") changed = now
        }

        fun json(): Any = if (track == null) JSONObject.NULL else JSONObject().put("track", track).put("position", position)
            .put("duration", duration()).put("playing", playing).put("at", at).put("changed", changed)
            .put("queue", JSONArray(queue)).put("index", index).put("context", context).put("volume", volume)
    }

    class Device(val id: String, var name: String, val kind: String, val model: String) {
        var owner: String? = null
        var seen = 0L
        /** The key of the phone that announced it. */
        var key: String? = null
        /** The state a phone reported, stamped with at/changed. */
        var state: JSONObject? = null
        var player: Player? = null
        /** Commands waiting for this phone. */
        val inbox = ArrayList<JSONObject>()
        /** Every command sent to this device. */
        val received = ArrayList<JSONObject>()
    }

    var rev = 0L
        private set
    val devices = LinkedHashMap<String, Device>()
    /** Song id -> when its lyrics last changed. */
    private val lyrics = LinkedHashMap<String, Long>()
    private var nextCommand = 1

    init {
        devices[PC_ID] = Device(PC_ID, pcName, "pc", "Branonix for PC").apply {
            player = Player().apply {
                queue = lib.tracks.take(3).map { it.getString("diskId") }
                at = start
                changed = start
                volume = 0.8
            }
        }
        devices[CAST_ID] = Device(CAST_ID, "Living Room speaker", "cast", "Cast speaker").apply { player = Player() }
    }

    private fun bump() {
        rev++
        onChange()
    }

    /** A phone says it is here; the first phone to do so owns the cast speaker. */
    fun announce(id: String, name: String?, kind: String?, key: String?, now: Long): Device {
        if (id.isBlank()) throw Fail(400, "Which device?")
        val d = devices[id] ?: Device(id, name?.ifBlank { null } ?: "Phone", kind?.ifBlank { null } ?: "phone", "").also { devices[id] = it; bump() }
        if (d.player != null) throw Fail(409, "That device id belongs to your PC.")
        if (!name.isNullOrBlank() && d.name != name) { d.name = name; bump() }
        d.seen = now
        d.key = key
        val cast = devices.getValue(CAST_ID)
        if (d.kind == "phone" && devices[cast.owner ?: ""] == null) { cast.owner = id; bump() }
        return d
    }

    /** A phone's playback state (null: nothing playing there). */
    fun report(d: Device, state: JSONObject?, now: Long) {
        val old = d.state
        if (state == null) {
            if (old != null) { d.state = null; bump() }
            return
        }
        val s = JSONObject(state.toString())
        val same = old != null && old.optString("track") == s.optString("track") &&
            old.optBoolean("playing") == s.optBoolean("playing") && old.optInt("index") == s.optInt("index")
        d.state = s.put("at", now).put("changed", if (same) old!!.optLong("changed") else now)
        bump()
    }

    /** Routes a command: the PC's own players obey it at once, a phone gets it with its next answer. */
    fun command(o: JSONObject, now: Long) {
        val target = devices[o.optString("target")] ?: throw Fail(404, "That device isn't around any more.")
        if (o.optString("cmd") !in COMMANDS) throw Fail(400, "Your PC doesn't know the command \"${o.optString("cmd")}\".")
        val c = JSONObject(o.toString()).put("id", nextCommand++).put("at", now)
        target.received += c
        val p = target.player
        if (p != null) p.obey(c, now) else target.inbox += c
        // the PC's own player starting pauses every other device that plays, as Connect.pauseOthers does on a phone
        if (target.id == PC_ID && p?.playing == true && c.optString("cmd") in setOf("load", "play")) devices.values
            .filter { it !== target && (it.player?.playing ?: it.state?.optBoolean("playing")) == true }
            .forEach { command(JSONObject().put("from", PC_ID).put("target", it.id).put("cmd", "pause").put("release", true), now) }
        bump()
    }

    fun hasMail(id: String) = devices[id]?.inbox?.isNotEmpty() == true

    fun lyricsChanged(id: String, now: Long) {
        lyrics[id] = now
        bump()
    }

    fun tick(now: Long) {
        if (devices.values.mapNotNull { it.player }.map { it.settle(now) }.any { it }) bump()
    }

    /** Drops the phones that used these keys; the cast speaker goes to the next phone that shows up. */
    fun remove(keys: Set<String>) {
        if (keys.isEmpty()) return
        devices.values.removeAll { it.player == null && it.key in keys }
        val cast = devices.getValue(CAST_ID)
        if (devices[cast.owner ?: ""] == null) cast.owner = null
        bump()
    }

    fun stateOf(id: String): JSONObject? = devices[id]?.let { d ->
        d.player?.json() as? JSONObject ?: d.state?.let { JSONObject(it.toString()) }
    }

    fun live(id: String, now: Long): Double {
        val d = devices[id] ?: return 0.0
        d.player?.let { it.settle(now); return it.live(now) }
        val s = d.state ?: return 0.0
        return s.optDouble("position", 0.0) + if (s.optBoolean("playing")) (now - s.optLong("at")) / 1000.0 else 0.0
    }

    /** The table reply; with [deliver] the commands waiting for [forId] go out in it and leave the table. */
    fun table(forId: String?, now: Long, deliver: Boolean = true): JSONObject {
        tick(now)
        val me = devices[forId]
        val commands = JSONArray(me?.inbox.orEmpty())
        if (deliver) me?.inbox?.clear()
        val list = JSONArray(devices.values.map { d ->
            val own = d.player != null
            JSONObject().put("id", d.id).put("name", d.name).put("kind", d.kind).put("model", d.model)
                .put("owner", d.owner ?: JSONObject.NULL).put("seen", if (own) now else d.seen)
                .put("visible", own || now - d.seen < 15_000)
                .put("state", d.player?.json() ?: d.state ?: JSONObject.NULL)
        })
        return JSONObject().put("rev", rev).put("now", now).put("devices", list).put("commands", commands)
            .put("lyrics", JSONArray(lyrics.map { (id, at) -> JSONObject().put("id", id).put("at", at) }))
    }
}
