/*
 * Tests the per-song More menu and the row swipes on All Songs. allSongs opens that page after a
 * Road trip playlist has been put on the PC. menu scrolls to a title, opens that row's More button
 * and picks a sheet item. The effects are checked on the PC (likes, playlists) or in the player's
 * upNext ids.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.test.*
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil as waitFor
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class TrackMenuUiTest {
    /** Paired with a playlist on the PC, All Songs open. */
    private fun ComposeUiTest.allSongs(phone: TestPhone) {
        // The playlist is put on the PC before pairing, holding t07 alone, which the later
        // expected lists build on.
        phone.pc.pcPlaylist("p1", "Road trip", "t07")
        phone.pair(); phone.player()
        showApp()
        waitForText("Recently added")
        onNodeWithText("Your Library").performClick()
        onNodeWithText("All Songs").performClick()
    }

    private fun ComposeUiTest.menu(title: String, item: String) {
        scrollToText(title)
        // Every row has a More button, so the one inside the row with this title is picked.
        onNode(hasContentDescription("More") and hasAnyAncestor(hasText(title))).performClick()
        sheetItem(item)
    }

    /**
     * Ids of the songs queued after the current one, read from the player state.
     */
    private fun TestPhone.upNext() = app.player.state.value.upNext.map { it.id }

    @Test
    fun trackMenuLikesAndAddsToPlaylists() = TestPhone().use { phone ->
        runAppTest {
            allSongs(phone)
            menu("Harbor Lights", "Add to Liked Songs")
            // The like has to reach the PC, so the test waits on the PC's list rather than on the
            // screen.
            waitFor("the PC has the like") { "t01" in phone.pc.likes() }
            onNode(hasText("Harbor Lights") and hasContentDescription("Liked")).assertExists()
            menu("Harbor Lights", "Remove from Liked Songs")
            waitFor("the PC drops the like") { "t01" !in phone.pc.likes() }

            menu("Harbor Lights", "Add to playlist")
            onNodeWithText("Road trip").performClick()
            // The added song goes to the end, after t07.
            waitFor("the PC adds it") { phone.pc.pcList("Road trip") == listOf("t07", "t01") }
            menu("Harbor Lights", "Add to playlist")
            // Reopening the picker shows that Road trip already holds the song, with its two
            // songs.
            waitForText("Already added · 2 songs")
            onNodeWithText("Road trip").performClick()
            waitForText("Already in Road trip")
            // Tapping the playlist again adds no second copy.
            assertEquals(listOf("t07", "t01"), phone.pc.pcList("Road trip"))
            menu("Harbor Lights", "Add to playlist")
            onNodeWithText("New playlist").performClick()
            onNodeWithText("Name").performTextClearance()
            onNodeWithText("Name").performTextInput("Harbor songs")
            // Several nodes read Create, so onLast takes the dialog's button.
            onAllNodesWithText("Create").onLast().performClick()
            waitFor("the PC has the new playlist") { phone.pc.pcList("Harbor songs") == listOf("t01") }
        }
    }

    @Test
    fun menuAndSwipesQueueAndPlayNextThenGoToAlbumAndArtist() = TestPhone().use { phone ->
        runAppTest {
            allSongs(phone)
            tapText("Cedar Road")
            until("Cedar Road plays") { phone.app.player.state.value.current == "t08" }
            // A right swipe queues the song, which then leads up next.
            scrollToText("Harbor Lights").performTouchInput { swipeRight() }
            until("Harbor Lights is up next") { phone.upNext().firstOrNull() == "t01" }
            menu("Undertow", "Add to queue")
            until("Undertow is queued after it") { phone.upNext().take(2) == listOf("t01", "t03") }
            menu("Lowlight", "Play next")
            // Play next puts Lowlight (t04) ahead of the two songs queued before it.
            until("Lowlight plays next") { phone.upNext().take(3) == listOf("t04", "t01", "t03") }
            scrollToText("Lowlight").performTouchInput { swipeLeft() }
            // A left swipe adds the song to a playlist; with one playlist on the PC, it lands in
            // Road trip.
            waitFor("the PC adds Lowlight to the one playlist") { phone.pc.pcList("Road trip") == listOf("t07", "t04") }

            menu("Harbor Lights", "Go to album")
            waitForText("Album · 2021", substring = true)
            // The artist item is labelled with the artist's name.
            menu("Static Bloom", "Go to Tomas Reyes")
            waitForText("Artist · 2 songs in your music")
        }
    }
}
