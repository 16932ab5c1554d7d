package com.branonix.mobile.data

import com.branonix.mobile.TestPhone
import com.branonix.mobile.await
import com.branonix.mobile.waitUntil
import java.io.File
import okhttp3.Request
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RepoTest {
    private val phone = TestPhone()
    private val app = phone.app

    @After fun close() = phone.close()

    @Test
    fun meRevisionsAndOptimisticChanges() {
        phone.pair()
        val repo = app.repo
        val lib = phone.library()
        // A fresh pairing starts at revision 0.
        assertEquals(0L, repo.me.value.rev)

        // likes sent at once, shown at once (the PC is held meanwhile, so it can't answer yet); their answers
        // may come back in any order, the newest revision stays
        phone.pc.locked {
            lib.tracks.forEach(repo::toggleLike)
            assertEquals(lib.tracks.map { it.id }.toSet(), repo.me.value.likes.keys)
        }
        // 12 tracks at one revision each take rev from 0 to 12.
        waitUntil("every like is saved") { repo.me.value.rev == 12L }
        assertEquals(phone.pc.likes(), repo.me.value.likes)

        // a like the PC refuses is undone from the PC's copy
        phone.pc.locked {
            // A copy of t07 under the unknown id t99, which the PC refuses.
            repo.toggleLike(lib.byId.getValue("t07").copy(id = "t99"))
            assertTrue(repo.isLiked("t99"))
        }
        waitUntil("the refused like is undone") { !repo.isLiked("t99") }
        assertEquals("Couldn't save to your PC: That song isn't in your library on this PC.", repo.message.value)

        // a playlist deleted on the PC: adding to it fails and the phone drops it too
        var id = ""
        repo.createPlaylist("Road trip", listOf("t01", "t02")) { id = it }
        repo.opened("playlist:$id")
        // rev 13 is one revision past the 12 likes.
        waitUntil("the playlist is saved") { repo.me.value.rev == 13L }
        assertEquals("Road trip", phone.pc.playlists().getJSONObject(0).getString("name"))
        phone.pc.locked {
            // Deleted directly in the PC's library, so the phone still holds the playlist.
            phone.pc.library.meAction(JSONObject().put("action", "deletePlaylist").put("id", id), 0)
            repo.addToPlaylist(repo.me.value.playlists.single(), listOf("t03"))
            // The add shows at once, before the PC answers.
            assertEquals(listOf("t01", "t02", "t03"), repo.me.value.playlists.single().items)
        }
        waitUntil("the playlist is gone") { repo.me.value.playlists.isEmpty() }
        assertEquals("Couldn't save to your PC: That playlist isn't on your PC any more.", repo.message.value)
        assertEquals(14L, repo.me.value.rev)

        // deleting a playlist also takes it out of the recents
        repo.createPlaylist("Gym") { id = it }
        repo.opened("playlist:$id")
        waitUntil("the playlist is saved") { repo.me.value.rev == 15L }
        repo.deletePlaylist(repo.me.value.playlists.single())
        // Recents change at once, before the delete is saved.
        assertFalse("playlist:$id" in repo.recents.value)
        // Create gives rev 15 and delete gives rev 16.
        waitUntil("the delete is saved") { repo.me.value.rev == 16L }
        assertEquals(0, phone.pc.playlists().length())
    }

    @Test
    fun libraryAndItsOfflineCache() {
        phone.pair()
        // the app starts with the PC off and nothing saved: the reason is told
        phone.pc.stop()
        // onCreate runs again to restart the app over the same saved state.
        app.onCreate()
        // The PC name is kept from pairing while connecting.
        assertEquals(ConnState(Status.Connecting, pcName = "Studio PC"), app.net.state.value)
        await { app.repo.refresh().join() }
        assertNull(app.repo.library.value)
        assertEquals("Can't reach your PC. Is Branonix running with Phone access on?", app.repo.message.value)
        val net = app.net
        // The Offline state carries the same text as the message.
        assertEquals(ConnState(Status.Offline, pcName = "Studio PC", error = app.repo.message.value), net.state.value)

        // the PC is back at another address
        net.addAddress("127.0.0.1:${phone.pc.start()}")
        val lib = phone.library()
        assertEquals(Status.Connected, net.state.value.status)
        assertEquals(12, lib.tracks.size)
        assertEquals(listOf("t01", "t02", "t03"), lib.albums.first { it.name == "Glass Harbor" }.tracks.map { it.id })
        assertEquals(listOf("Nova Lane", "Tomas Reyes"), lib.byId.getValue("t02").artists)
        assertEquals(listOf("Lowlight", "Glass Harbor"), lib.artistByName.getValue("nova lane").albums.map { it.name })
        // an artist with no album of his own has the albums of his songs
        assertEquals(setOf("Glass Harbor", "Night Transit"), lib.artistByName.getValue("tomas reyes").albums.map { it.name }.toSet())
        assertEquals("Synth-pop", lib.genres.first())
        assertEquals("Lowlight", lib.recentlyAdded.first().name)
        // no cover from the PC: the online cover lookup, which the PC answers
        val art = lib.byId.getValue("t04").art!!
        assertEquals("/api/album-art?artist=Nova+Lane&album=Lowlight", art)
        // The PC serves the lookup path itself, answering 200.
        net.client.newCall(Request.Builder().url(pcUrl(art)).build()).execute().use { assertEquals(200, it.code) }
        app.repo.toggleLike(lib.byId.getValue("t05"))
        waitUntil("the like is saved") { app.repo.me.value.rev == 1L }

        // the app starts again with the PC gone: library and likes come from the saved copies
        phone.pc.stop()
        // A second restart with the PC down: library and likes come only from the saved copies.
        app.onCreate()
        waitUntil("the saved library is read") { app.repo.library.value != null && app.repo.me.value.rev == 1L }
        assertEquals(lib.tracks, app.repo.library.value!!.tracks)
        assertTrue(app.repo.isLiked("t05"))
        await { app.repo.refresh().join() }
        assertEquals(Status.Offline, app.net.state.value.status)
        // An offline refresh with a saved library keeps it and sets no message, unlike the first
        // start.
        assertEquals(12 to null, app.repo.library.value!!.tracks.size to app.repo.message.value)
    }

    @Test
    fun lyrics() {
        phone.pair()
        val lib = phone.library()
        fun lyrics(id: String) = await { app.repo.lyrics(lib.byId.getValue(id)) }!!

        val synced = lyrics("t01")
        assertEquals("LRCLIB", synced.source)
        assertEquals(listOf(12.4, 18.9, 25.3, 31.8, 40.1, 44.6, 51.2, 57.7, 64.0), synced.lines.map { it.t })
        val first = synced.lines[0]
        assertEquals("The harbor hums a low refrain", first.text)
        assertEquals(first.text.split(" "), first.words.map { it.w })
        // words follow each other from the line's start, each as long as its letters...
        assertEquals(12.4, first.words.first().t, 1e-9)
        first.words.zipWithNext { a, b -> assertEquals(a.end, b.t, 1e-9) }
        // Word length weights letters plus one: "The" counts 4 and "hums" counts 5, so 4 × 5 = 5 ×
        // 4.
        assertEquals(4 * (first.words[2].end - first.words[2].t), 5 * (first.words[0].end - first.words[0].t), 1e-9)
        // ...over the time the text needs (0.075 s a letter + 0.4), at most 1.6 times that before the next line
        assertEquals(12.4 + 1.6 * (0.075 * 30 + 0.4), first.end, 1e-9)
        assertEquals(first.end, first.words.last().end, 1e-9)
        assertEquals("" to emptyList<Word>(), synced.lines[4].let { it.text to it.words })
        // The last line has no next line to cap it: it weighs 22, so it ends at 64 + 1.65 + 0.4 =
        // 66.05.
        assertEquals(64.0 + 0.075 * 22 + 0.4, synced.lines.last().end, 1e-9)

        val plain = lyrics("t07")
        assertTrue(plain.lines.isEmpty())
        assertTrue(plain.plain!!.startsWith("Fold the paper, light the wick\n"))
        assertTrue(lyrics("t09").instrumental)
        val none = lyrics("t12")
        // t12 has no lyrics of any kind: none of the fields are set.
        assertTrue(none.lines.isEmpty() && none.plain == null && !none.instrumental && !none.syncing)

        // still being timed on the PC, then timed
        assertTrue(lyrics("t08").syncing)
        phone.pc.finishTiming("t08")
        val timed = lyrics("t08")
        assertFalse(timed.syncing)
        assertEquals(timed.plain!!.lines(), timed.lines.map { it.text })

        phone.pc.stop()
        // With the PC off, lyrics returns null, not an empty result.
        assertNull(await { app.repo.lyrics(lib.byId.getValue("t01")) })
    }
}
