/*
 * Tests the Your Library tab and the pages it opens: the sort order, the grid toggle kept in the
 * store, playlist creation, and the album, artist, liked, all-songs and playlist pages. Each test
 * seeds the PC with playlists or likes, then opens the tab through the shared library helper.
 * On-screen order is checked by comparing the top edges of nodes. Each change is checked in the
 * phone's player state or on the PC through its playlists.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.test.*
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil as waitFor
import org.json.JSONObject
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class CollectionUiTest {
    private fun ComposeUiTest.library(phone: TestPhone) {
        phone.pair(); phone.player()
        showApp()
        waitForText("Recently added")
        onNodeWithText("Your Library").performClick()
        waitForText("All Songs")
    }

    /**
     * The vertical position of the first node with that text, in root coordinates.
     */
    private fun ComposeUiTest.top(text: String) = onAllNodesWithText(text).onFirst().fetchSemanticsNode().boundsInRoot.top
    /**
     * Passes only when the texts appear top to bottom in the order given. Tops of 10, 50 and 90
     * equal their sorted copy; 10, 90, 50 fail.
     */
    private fun ComposeUiTest.inOrder(vararg texts: String) = texts.map { top(it) }.let { assertEquals(it.sorted(), it) }
    private val TestPhone.st get() = app.player.state.value

    /**
     * The order starts alphabetical. After Zebra mix is opened, the Recents sort lifts it above
     * Alpha mix, while Liked Songs and All Songs stay first under both sorts.
     */
    @Test
    fun yourLibrarySortsTogglesItsGridKeptInStoreAndCreatesAPlaylist() = TestPhone().use { phone ->
        phone.pc.pcPlaylist("p1", "Zebra mix", "t10")
        phone.pc.pcPlaylist("p2", "Alpha mix", "t01")
        phone.pc.meDo(JSONObject().put("action", "like").put("id", "t02"))
        runAppTest {
            library(phone)
            waitForText("Zebra mix")
            onNodeWithText("Playlist · 12 songs").assertExists()
            inOrder("Liked Songs", "All Songs", "Alpha mix", "Zebra mix")
            onNodeWithText("Zebra mix").performClick()
            waitForText("Playlist · 1 song, 4 min", substring = true)
            onNodeWithContentDescription("Back").performClick()
            waitForText("Recents")
            inOrder("Liked Songs", "All Songs", "Zebra mix", "Alpha mix")
            onNodeWithText("Recents").performClick()
            waitForText("Alphabetical")
            inOrder("Liked Songs", "All Songs", "Alpha mix", "Zebra mix")

            onNodeWithContentDescription("Grid view").performClick()
            // The toggle must be written to the store, not just held by the screen.
            waitFor("the grid is kept") { phone.app.store.libraryGrid }
            onNodeWithText("Home").performClick()
            waitForText("Recently added")
            onNodeWithText("Your Library").performClick()
            waitForText("Alpha mix")
            // After leaving the tab and coming back, the button offers the list view, so the grid
            // is still on.
            onNodeWithContentDescription("List view").assertExists()

            onNodeWithContentDescription("Create playlist").performClick()
            waitForText("Give your playlist a name")
            onNodeWithText("Name").performTextClearance()
            onNodeWithText("Name").performTextInput("Road trip")
            onAllNodesWithText("Create").onLast().performClick()
            waitForText("Songs you add to this playlist appear here.")
            // A new playlist exists on the PC with no items: pcList returns an empty list rather
            // than null.
            waitFor("the PC has it") { phone.pc.pcList("Road trip") == emptyList<String>() }
        }
    }

    @Test
    fun pagesPlayAnAlbumShowAnArtistWithTheCatalogAndListLikedAndAllSongs() = TestPhone().use { phone ->
        phone.pc.meDo(JSONObject().put("action", "like").put("id", "t09"))
        runAppTest {
            library(phone)
            onNodeWithText("Liked Songs").performClick()
            waitForText("1 song, 4 min", substring = true)
            waitForText("Winter Orchard")
            onNodeWithContentDescription("Back").performClick()
            onNodeWithText("All Songs").performClick()
            waitForText("12 songs", substring = true)
            tapText("Night Transit")
            // Tapping a song in All Songs plays that list from the song, with context ref "all".
            until("All Songs plays from Night Transit") { phone.st.current == "t10" && phone.st.context?.ref == "all" }

            onNodeWithText("Home").performClick()
            tapText("Night Transit")
            waitForText("Album · 2023 · 3 songs", substring = true)
            onAllNodesWithContentDescription("Play").onFirst().performClick()
            until("the album plays") { phone.st.current == "t10" && phone.st.context?.name == "Night Transit" }
            onNodeWithContentDescription("Shuffle play").performClick()
            // Shuffle play keeps the queue at the album's three songs.
            until("it shuffles") { phone.st.shuffle && phone.st.queue.size == 3 }

            onAllNodesWithText("Mara Eld").onFirst().performClick()
            waitForText("3 songs in your music", substring = true)
            waitForText("Popular")
            scrollToText("Albums")
            onNodeWithText("2023 · Album").assertExists()
            onNodeWithText("2025 · Mara Eld").assertExists()
            scrollToText("Popular songs you don't have")
            scrollToText("Signal Fire")
        }
    }

    /**
     * The playlist page plays with ref "playlist:p1" and queues the whole playlist from its menu.
     * It also takes a recommendation, removes a song, and renames and deletes the playlist. Every
     * change is checked on the PC.
     */
    @Test
    fun playlistPagePlaysShufflesQueuesTakesARecommendationRemovesRenamesAndDeletes() = TestPhone().use { phone ->
        phone.pc.pcPlaylist("p1", "Road trip", "t07", "t10")
        runAppTest {
            library(phone)
            onNodeWithText("Road trip").performClick()
            waitForText("2 songs", substring = true)
            onAllNodesWithContentDescription("Play").onFirst().performClick()
            until("it plays") { phone.st.current == "t07" && phone.st.context?.ref == "playlist:p1" }
            onNodeWithContentDescription("Shuffle play").performClick()
            until("it shuffles") { phone.st.shuffle }
            onNodeWithContentDescription("More options for Road trip").performClick()
            sheetItem("Add to queue")
            until("both are queued") { phone.st.queue.count { it.queued } == 2 }

            scrollToText("Recommended")
            scrollToText("Riverstone")
            // Finds the Add button inside the Riverstone row, not any other Add on screen.
            onNode(hasText("Add") and hasAnyAncestor(hasText("Riverstone"))).performClick()
            waitFor("the PC adds it to the playlist", 60) { phone.pc.pcList("Road trip")!!.size == 3 }
            scrollToText("Riverstone")
            // Once added, the row carries a More menu like the other playlist songs.
            onNode(hasContentDescription("More") and hasAnyAncestor(hasText("Riverstone"))).assertExists()

            scrollToText("Paper Lanterns")
            onNode(hasContentDescription("More") and hasAnyAncestor(hasText("Paper Lanterns"))).performClick()
            sheetItem("Remove from this playlist")
            // Removing Paper Lanterns must drop t07 from the PC's list and leave two songs.
            waitFor("the PC removes it") { phone.pc.pcList("Road trip")!!.let { "t07" !in it && it.size == 2 } }
            // The clickable node that holds the Devices button opens the now-playing screen, which
            // shows "PLAYING FROM".
            onNode(hasClickAction() and hasAnyChild(hasContentDescription("Devices"))).performClick()
            waitForText("PLAYING FROM")
            onAllNodesWithContentDescription("More").onLast().performClick()
            waitForText("Go to album")
            onNodeWithText("Remove from this playlist").assertDoesNotExist() // Now Playing's menu is no playlist's
            sheetItem("Go to album")
            onNodeWithContentDescription("Back").performClick()

            onNodeWithContentDescription("More options for Road trip").performClick()
            onNodeWithText("Rename").performClick()
            onNodeWithText("Name").performTextClearance()
            onNodeWithText("Name").performTextInput("Night drive")
            onNodeWithText("Save").performClick()
            // The rename is seen on the PC under the new name before the page is checked for it.
            waitFor("the PC renames it") { phone.pc.pcList("Night drive") != null }
            waitForText("Night drive")

            onNodeWithContentDescription("More options for Night drive").performClick()
            onNodeWithText("Delete playlist").performClick()
            waitForText("Delete Night drive?")
            onNodeWithText("Delete").performClick()
            waitForText("Liked Songs")
            // Deleting returns to the library list and leaves the PC with no playlists.
            waitFor("the PC deletes it") { phone.pc.playlists().length() == 0 }
        }
    }
}
