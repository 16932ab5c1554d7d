package com.branonix.mobile.player

import com.branonix.mobile.TestPhone
import com.branonix.mobile.await
import com.branonix.mobile.waitUntil
import com.branonix.pc.PcConnect.Companion.CAST_ID
import com.branonix.pc.PcConnect.Companion.PC_ID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ConnectTest {
    /**
     * Paired at construction, so every test starts with a phone the PC knows.
     */
    private val phone = TestPhone().pair()
    private val app = phone.app
    private val connect = app.connect
    private val pc = phone.pc

    @After fun close() = phone.close()

    /**
     * first() throws if no device has this id, failing the test there.
     */
    private fun device(id: String) = connect.devices.value.first { it.id == id }
    /**
     * !! fails the test if the PC holds no state for the id.
     */
    private fun pcState(id: String = PC_ID) = pc.state(id)!!
    /**
     * Sends a "load" through the PC: queue of ids, start index, and position in seconds (30.0
     * arrives as 30_000 ms on the player).
     */
    private fun load(target: String, vararg ids: String, index: Int = 0, position: Double = 0.0, extra: JSONObject.() -> Unit = {}) =
        pc.command(target, "load", JSONObject().put("queue", JSONArray(ids)).put("index", index).put("position", position).apply(extra))

    /** Starts Connect and waits until the PC's table has this phone. */
    private fun start() {
        connect.start()
        // Both sides must agree: the phone sees some device, and this phone's id appears somewhere
        // in the PC's device table JSON.
        waitUntil("the phone is in the PC's table") { connect.devices.value.isNotEmpty() && connect.deviceId in pc.devices().toString() }
    }

    @Test
    fun deviceTable() {
        start()
        // this phone is left out; the PC and the cast speaker, which the first phone to show up owns
        assertEquals(listOf(CAST_ID, PC_ID), connect.devices.value.map { it.id })
        assertEquals(connect.deviceId, device(CAST_ID).owner)
        assertEquals(listOf("t01", "t02", "t03"), device(PC_ID).state!!.queue)

        // a second endpoint of the same PC: the one playing is shown...
        fun second(playing: Boolean) = await {
            // Posts to /api/connect as a second PC endpoint, "pc-2", with its own one-song queue.
            app.net.post("/api/connect", JSONObject().put("device", "pc-2").put("name", "Studio PC").put("kind", "pc")
                .put("state", JSONObject().put("track", "t07").put("playing", playing).put("queue", JSONArray(listOf("t07")))))
        }
        second(playing = true)
        // While pc-2 plays, it takes the PC's place in the list rather than adding a row.
        waitUntil("the playing endpoint is shown") { connect.devices.value.map { it.id } == listOf(CAST_ID, "pc-2") }
        // ...and when neither plays, the one heard from last
        second(playing = false)
        waitUntil("the PC itself is shown again") { connect.devices.value.map { it.id } == listOf(CAST_ID, PC_ID) }

        // lyrics the PC changed are noticed
        pc.finishTiming("t08")
        waitUntil("the lyrics change is noticed") { "t08" in app.repo.lyricsChanged.value }
    }

    @Test
    fun commandsToThisPhone() {
        val player = phone.player()
        start()
        val me = connect.deviceId
        // The context ref is sent as "pl:abc" and reaches the player as "playlist:abc".
        val evening: JSONObject.() -> Unit = { put("context", JSONObject().put("kind", "playlist").put("name", "Evening").put("ref", "pl:abc")) }
        load(me, "t04", "gone", "t05", index = 2, position = 30.0, extra = evening)
        // Before the library is loaded, a load is refused with this message and nothing plays.
        waitUntil("the phone says it can't yet") { app.repo.message.value == "Your music is still loading. Try again in a moment." }

        phone.library()
        // When every id is unknown, nothing plays and the phone reports it instead.
        load(me, "gone")
        waitUntil("the phone says it doesn't know them") { app.repo.message.value == "Those songs aren't on your PC's music list." }
        // songs it doesn't know are left out, and the start song is found by its id
        load(me, "t04", "gone", "t05", index = 2, position = 30.0, extra = evening)
        waitUntil("it plays") { player.state.value.track == "t05" && player.state.value.playing }
        assertEquals(listOf("t04", "t05"), player.state.value.queue.map { it.id })
        assertEquals(PlayContext("playlist", "Evening", "playlist:abc"), player.state.value.context)
        // 30.0 s arrives as 30_000 ms; the 40_000 upper bound allows for play time while waiting.
        assertTrue(player.position in 30_000..40_000)

        pc.command(me, "seek", JSONObject().put("position", 100.5))
        // 100.5 s becomes 100_500 ms.
        waitUntil("it seeks") { player.position in 100_500..110_000 }
        pc.command(me, "pause")
        waitUntil("it pauses") { !player.state.value.playing }
        pc.command(me, "play")
        waitUntil("it plays again") { player.state.value.playing }
    }

    @Test
    fun activeDeviceSendToAndTakeOver() {
        phone.library()
        val player = phone.player()
        start()
        // the PC plays: it is the active device, even while this phone plays
        load(PC_ID, "t04", "t05", "t06", index = 1, position = 20.0)
        waitUntil("the PC plays") { device(PC_ID).state?.playing == true }
        assertEquals(PC_ID, connect.active(connect.devices.value, playingHere = false)?.id)
        // The PC stays active whether or not this phone plays too.
        assertEquals(PC_ID, connect.active(connect.devices.value, playingHere = true)?.id)

        // taking over: the same songs play here from where the PC is, and the PC lets go
        connect.takeOver(device(PC_ID))
        waitUntil("it plays here") { player.state.value.track == "t05" && player.state.value.playing }
        assertEquals(listOf("t04", "t05", "t06"), player.state.value.queue.map { it.id })
        // Playback picks up from the PC's 20.0 s, never from the start.
        assertTrue(player.position >= 20_000)
        waitUntil("the PC lets go") { pc.state(PC_ID) == null }
        // The PC is let go of by a command carrying release = true.
        assertTrue(pc.commandsTo(PC_ID).last().getBoolean("release"))
        // this phone tells the PC what it plays
        waitUntil("the PC hears what plays here") { pc.state(connect.deviceId)?.optString("track") == "t05" }
        waitUntil("the PC's release is seen") { device(PC_ID).state == null }
        // With the PC released and only this phone playing, no other device is active.
        assertNull(connect.active(connect.devices.value, playingHere = true))

        // sending to the PC: what plays here from the current song on, at its position
        player.seek(50_000)
        connect.sendTo(device(PC_ID))
        waitUntil("the PC plays it") { pc.state()?.run { getBoolean("playing") && getString("track") == "t05" } == true }
        // Only the current song onward is sent, so t04, already played, is left out.
        assertEquals(listOf("t05", "t06"), queue(PC_ID))
        assertTrue(pc.livePosition() >= 50.0)
        assertEquals("Playing on Studio PC", app.repo.message.value)

        // the PC starting pauses this phone; starting to play here pauses the other devices
        waitUntil("the PC pauses this phone") { !player.state.value.playing }
        waitUntil("the PC hears it paused here") { pc.state(connect.deviceId)?.optBoolean("playing") == false }
        waitUntil("the PC's playing is seen") { device(PC_ID).state?.playing == true }
        player.resume()
        waitUntil("the PC lets go") { pc.state(PC_ID) == null }
    }

    @Test
    fun castingFromThisPhone() {
        phone.library()
        val player = phone.player()
        start()
        // t01..t08.
        val ids = List(8) { "t0${it + 1}" }
        player.play(phone.tracks(*ids.toTypedArray()))
        waitUntil("it plays here") { player.state.value.playing }

        // sending to the cast speaker this phone owns: playback moves there and the player follows it
        connect.sendTo(device(CAST_ID))
        waitUntil("the player follows the cast") { player.casting != null && player.state.value.playing }
        assertEquals("Living Room speaker", player.state.value.castName)
        assertEquals(ids, player.state.value.queue.map { it.id })
        assertTrue(pcState(CAST_ID).getBoolean("playing"))

        // the player's controls go to the cast speaker
        player.next()
        waitUntil("the cast goes to the next song") { player.state.value.track == "t02" }
        assertEquals("t02", pcState(CAST_ID).getString("track"))
        // shuffling keeps what has played, mixes the rest; off again restores the order
        for (on in listOf(true, false)) {
            // Counted first so the wait sees a command sent after this setShuffle.
            val sent = pc.commandsTo(CAST_ID).size
            player.setShuffle(on)
            waitUntil("the cast gets its new queue") { pc.commandsTo(CAST_ID).size > sent && player.state.value.shuffle == on }
            // With t02 current, shuffle keeps t01 and t02 in place and mixes only the rest; off
            // restores all eight in order.
            val kept = if (on) ids.take(2) else ids
            assertEquals(kept, cast().take(kept.size))
            // Shuffling never adds, drops or changes the current song.
            assertEquals(ids.toSet() to "t02", cast().toSet() to pcState(CAST_ID).getString("track"))
        }
        player.toggle()
        waitUntil("the cast pauses") { !player.state.value.playing }
        // Pausing keeps the player attached to the cast.
        assertTrue(player.casting != null)
        player.play(phone.tracks("t10", "t11", "t12"), 1)
        waitUntil("the cast plays them") { player.state.value.track == "t11" && player.state.value.playing }
        assertEquals(listOf("t10", "t11", "t12"), cast())

        // taking it back: playback comes back here and the cast speaker lets go
        waitUntil("the table shows it") { device(CAST_ID).state?.track == "t11" }
        connect.takeOver(device(CAST_ID))
        waitUntil("it plays here") { player.casting == null && player.state.value.track == "t11" && player.state.value.playing }
        assertNull(player.state.value.castName)
        waitUntil("the cast lets go") { pc.state(CAST_ID) == null }
    }

    /**
     * The queue of ids the PC holds for a device, read from its JSON state.
     */
    private fun queue(id: String) = pcState(id).getJSONArray("queue").let { q -> List(q.length()) { q.getString(it) } }
    private fun cast() = queue(CAST_ID)
}
