package com.branonix.mobile.player

import androidx.media3.common.Player
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerConnTest {
    private val phone = TestPhone().pair()
    private val lib = phone.library()
    private val player = phone.player()
    /**
     * A getter, so each read takes the player's current state.
     */
    private val state get() = player.state.value

    @After fun close() = phone.close()

    private fun ids(items: List<QItem>) = items.map { it.id }
    private fun playing(id: String) = waitUntil("$id plays") { state.track == id && state.playing }

    @Test
    fun queue() {
        // adding to an empty queue plays
        player.addToQueue(phone.tracks("t10"))
        playing("t10")
        val album = PlayContext("album", "Glass Harbor", "album:glass harbor")
        player.play(phone.tracks("t01", "t02", "t03", "t04", "t05"), 2, album)
        playing("t03")
        assertEquals(album, state.context)
        assertEquals(listOf("t04", "t05"), ids(state.upNext))

        // queued songs go after the current one and the ones queued before; "play next" right after the current one
        player.addToQueue(phone.tracks("t10"))
        player.addToQueue(phone.tracks("t11"))
        player.playNext(phone.tracks("t12"))
        waitUntil("the queue has them") { state.queue.size == 8 }
        // t12 ("play next") goes right after current t03, then t10 and t11 in the order added,
        // then t04, t05.
        assertEquals(listOf("t01", "t02", "t03", "t12", "t10", "t11", "t04", "t05"), ids(state.queue))
        // Only songs added by addToQueue or playNext are marked queued.
        assertEquals(listOf(false, false, false, true, true, true, false, false), state.queue.map { it.queued })

        // the current song can't be removed, another can; moving
        player.removeAt(2)
        player.removeAt(4)
        // Index 6 is t05 in t01 t02 t03 t12 t11 t04 t05, moved to the front.
        player.move(6, 0)
        waitUntil("the queue changes") { state.queue.size == 7 && state.queue[0].id == "t05" }
        assertEquals(listOf("t05", "t01", "t02", "t03", "t12", "t11", "t04"), ids(state.queue))
        assertEquals("t03", state.track)

        // previous: to the start of the song after 3 s, else to the song before
        player.seek(10_000)
        // 10 s in is past 3 s, so previous restarts t03.
        player.previous()
        waitUntil("it goes back to the start") { player.position < 3000 }
        assertEquals("t03", state.track)
        player.previous()
        playing("t02")
        player.next()
        playing("t03")
        // Index 5 in t05 t01 t02 t03 t12 t11 t04 is t11.
        player.skipTo(5)
        playing("t11")
    }

    @Test
    fun shuffleAndRepeat() {
        val five = phone.tracks("t01", "t02", "t03", "t04", "t05")
        player.play(five)
        playing("t01")
        // shuffled: Up Next is the order the player will really go in
        player.setShuffle(true)
        waitUntil("shuffle is on") { state.shuffle }
        val upNext = ids(state.upNext)
        assertEquals(setOf("t02", "t03", "t04", "t05"), upNext.toSet())
        // Shuffle leaves the queue in its order; only upNext shows the shuffled play order.
        assertEquals(listOf("t01", "t02", "t03", "t04", "t05"), ids(state.queue))
        player.next()
        playing(upNext[0])
        player.setShuffle(false)
        waitUntil("shuffle is off") { !state.shuffle }
        // Unshuffled, upNext is simply the queue after the current index.
        assertEquals(ids(state.queue).drop(state.index + 1), ids(state.upNext))
        // playing shuffled starts anywhere, with every other song after it
        player.play(five, shuffle = true)
        waitUntil("it plays shuffled") { state.shuffle && state.playing && state.upNext.size == 4 }

        // repeat: off -> all -> one -> off, followed at each song's end
        player.play(five, 4, shuffle = false)
        playing("t05")
        // Seeks 300 ms before the end so the song ends during the wait.
        fun toEnd() = player.seek(player.duration - 300)
        player.cycleRepeat()
        waitUntil("repeat all") { state.repeat == Player.REPEAT_MODE_ALL }
        toEnd()
        // Repeat all wraps from the last song, t05, to t01.
        playing("t01")
        player.cycleRepeat()
        waitUntil("repeat one") { state.repeat == Player.REPEAT_MODE_ONE }
        toEnd()
        waitUntil("the song starts again") { player.position < 2000 }
        assertEquals("t01", state.track)
        player.play(five, 4)
        playing("t05")
        player.cycleRepeat()
        waitUntil("repeat off") { state.repeat == Player.REPEAT_MODE_OFF }
        toEnd()
        waitUntil("it stops after the last song") { !state.playing }
        assertEquals("t05", state.track)
    }

    @Test
    fun dataSaver() {
        player.play(phone.tracks("t01", "t02", "t03"))
        player.addToQueue(phone.tracks("t10"))
        playing("t01")
        assertFalse(state.opus)
        // turned on while playing: from the next song on, the PC's data-saver stream (queued songs stay queued)
        phone.app.store.dataSaver = true
        // The change is handed to the player along with the library's byId map.
        player.dataSaverChanged(lib.byId)
        player.next()
        playing("t10")
        assertTrue(state.opus)
        // The queue is t01 t10 t02 t03; t10 keeps its queued mark after the switch.
        assertEquals(listOf(false, true, false, false), state.queue.map { it.queued })
        // the song that was playing keeps its stream
        player.previous()
        playing("t01")
        // t01 started before the switch, so it keeps its original stream.
        assertFalse(state.opus)
    }
}
