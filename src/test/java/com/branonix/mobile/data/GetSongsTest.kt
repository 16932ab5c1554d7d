package com.branonix.mobile.data

import com.branonix.mobile.TestPhone
import com.branonix.mobile.await
import com.branonix.mobile.waitUntil
import com.branonix.mobile.player.PlayContext
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GetSongsTest {
    private val phone = TestPhone()
    private val app = phone.app

    @After fun close() = phone.close()

    @Test
    fun getSongJobs() {
        phone.pair()
        phone.library()
        val player = phone.player()
        val songs = app.getSongs
        val repo = app.repo
        // Messages are compared exactly, so these texts must match Repo's wording.
        fun waitFor(message: String) = waitUntil("\"$message\"") { repo.message.value == message }

        // a song the library has already: the PC says so
        val have = await { songs.search("harbor lights") }.single()
        assertEquals("t01", have.libId)
        songs.get(have)
        waitFor("Harbor Lights is already in your library.")

        // a song got to play: it plays once it is in the library
        val golden = await { songs.search("Golden hour") }.single()
        assertTrue(songs.on.value)
        assertNull(golden.libId)
        songs.get(golden)
        waitFor("Golden Hour is in your library now")
        // diskId is the library id the new track got.
        val id = songs.jobs.value.single { it.key == golden.key }.diskId!!
        assertEquals("Golden Hour", repo.library.value!!.byId.getValue(id).title)
        waitUntil("it plays") { player.state.value.track == id && player.state.value.playing }
        // A song got from search plays with the search context.
        assertEquals(PlayContext("search", "Golden Hour", "search"), player.state.value.context)

        // a song got for a playlist: it goes into the playlist, and doesn't play
        var list = ""
        repo.createPlaylist("Gym") { list = it }
        val open = await { songs.search("open water") }.single()
        songs.get(open, toPlaylist = list)
        waitFor("Getting Open Water: it goes into the playlist when it's ready")
        waitFor("Added to Gym")
        val added = songs.jobs.value.single { it.key == open.key }.diskId!!
        waitUntil("the PC has it in the playlist") {
            phone.pc.playlists().getJSONObject(0).getJSONArray("items").let { it.length() == 1 && it.getJSONObject(0).getString("id") == added }
        }
        // Getting a song for a playlist doesn't change what plays: the earlier song is still
        // current.
        assertEquals(id, player.state.value.track)

        // a whole album, one song of which can't be found: one summary
        songs.getAlbum("ca-northern-static")
        waitFor("Getting 3 songs from Northern Static…")
        // the PC is out of reach for a moment while the album is busy: the progress keeps coming once it is back
        waitUntil("the album shows as busy") { songs.albums.value["ca-northern-static"]?.busy == true }
        // The PC stops mid-album. Two seconds later it runs on a new port, reachable only after
        // addAddress.
        phone.pc.stop()
        Thread.sleep(2000)
        app.net.addAddress("127.0.0.1:${phone.pc.start()}")
        waitFor("Northern Static: 2 songs added, 1 couldn't be found")
        // The final state matches the summary: 3 songs, 2 added, 1 not found, and no longer busy.
        assertEquals(AlbumProgress("ca-northern-static", "Northern Static", 3, 2, 1, false), songs.albums.value["ca-northern-static"])
        // Only the two found songs end up in the album.
        assertEquals(listOf("Signal Fire", "Aurora Loop"), repo.library.value!!.albums.single { it.name == "Northern Static" }.tracks.map { it.title })
    }
}
