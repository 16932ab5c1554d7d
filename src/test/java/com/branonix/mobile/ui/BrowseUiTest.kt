/*
 * Runs the Home and Search screens in Robolectric Compose tests against a TestPhone and its PC,
 * and defines top-level helpers that the other UI test classes also use. The scroll helpers treat
 * the first scrollable node as the screen's list. They scroll until a match exists, then lift it
 * clear of the bottom bars before any tap. The PcServer helpers act as the PC's own user: each
 * test seeds playlists or likes before the app shows, then taps through the UI and checks both
 * screen text and the PC's jobs, tracks and playlists.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.*
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil as waitFor
import com.branonix.pc.PcServer
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Scrolls the screen's list until a node [matching] is in it, then up near the top, clear of the bottom chrome. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.scrollToText(text: String, substring: Boolean = false, matching: SemanticsMatcher = hasText(text, substring)): SemanticsNodeInteraction {
    // The first node with a scroll-to-node action is taken as the list, so a screen whose first
    // scrollable node is another one scrolls the wrong node.
    val list = onAllNodes(hasScrollToNodeAction()).onFirst()
    waitFor("\"$text\" is in the list") {
        waitForIdle()
        // performScrollToNode throws while no node matches, for instance before the list has
        // loaded, so each failure just means poll again until the timeout.
        runCatching { list.performScrollToNode(matching) }.isSuccess
    }
    val node = onAllNodes(matching).onFirst()
    // Scrolls by the node's top minus 200 px so it lands near the top. For example, a top of 900
    // scrolls the list 700 and leaves the node about 200 px down, away from the mini player and
    // tabs at the bottom.
    list.performSemanticsAction(SemanticsActions.ScrollBy) { it(0f, node.fetchSemanticsNode().boundsInRoot.top - 200f) }
    return node
}

/**
 * Scrolls the text into view first, so a tap never lands on an item hidden below the fold or under
 * the bottom chrome.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tapText(text: String, substring: Boolean = false) = scrollToText(text, substring).performClick()

/** Clicks [item] in the sheet just opened, dragging the sheet up first as a user does when it is cut off. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.sheetItem(item: String) {
    // The last root is taken to be the sheet's window, and the swipe runs from 5 px above its
    // bottom to 5 px below its top.
    onAllNodes(isRoot()).onLast().performTouchInput { swipeUp(bottom - 5f, top + 5f) }
    onNodeWithText(item).performClick()
}

/** Waits, the UI idled, until [done]. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.until(what: String, seconds: Int = 30, done: () -> Boolean) =
    waitFor(what, seconds) { waitForIdle(); done() }

/** The PC's user acts on likes and playlists. */
internal fun PcServer.meDo(o: JSONObject) = locked { library.meAction(o, System.currentTimeMillis()) }
/**
 * Builds the same createPlaylist action the PC user sends, with each track id wrapped as an item
 * object.
 */
internal fun PcServer.pcPlaylist(id: String, name: String, vararg ids: String) = meDo(
    JSONObject().put("action", "createPlaylist").put("id", id).put("name", name)
        .put("items", JSONArray(ids.map { JSONObject().put("id", it) })),
)
/**
 * Returns the track ids of the first playlist with that exact name, an empty list for an empty
 * playlist, and null when no playlist has the name.
 */
internal fun PcServer.pcList(name: String): List<String>? = playlists().let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
    .firstOrNull { it.getString("name") == name }?.getJSONArray("items")
    ?.let { a -> (0 until a.length()).map { a.getJSONObject(it).getString("id") } }

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class BrowseUiTest {
    /**
     * Pairs and creates the player before the activity is built, then waits for Home to load
     * before switching to the Search tab. The returned node is the search box, the only node that
     * takes text input there.
     */
    private fun ComposeUiTest.openSearch(phone: TestPhone): SemanticsNodeInteraction {
        phone.pair(); phone.player()
        showApp()
        waitForText("Recently added")
        onNodeWithText("Search").performClick()
        waitForText("Browse all")
        return onNode(hasSetTextAction())
    }

    /**
     * Requiring a click action picks the filter chip over any result or heading that shows the
     * same word.
     */
    private fun ComposeUiTest.chip(name: String) = scrollToText(name, matching = hasText(name) and hasClickAction()).performClick()

    /**
     * Covers Home's greeting and shelves, then the catalog dialogs. A cancelled song dialog must
     * create no PC job, while getting an album must.
     */
    @Test
    fun homeShowsYourShelvesAndTheCatalogsWithItsDialogs() = TestPhone().use { phone ->
        phone.pc.pcPlaylist("p1", "Road trip", "t07")
        phone.pair()
        runAppTest {
            showApp()
            // The greeting follows the device clock: hours 5–11 give morning and 12–17 give
            // afternoon. Every other hour gives evening, so 18:00 and 03:00 both expect "Good
            // evening".
            val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
            waitForText(if (hour in 5..11) "Good morning" else if (hour in 12..17) "Good afternoon" else "Good evening")
            waitForText("Liked Songs")
            tapText("Lowlight")
            waitForText("Album · 2024", substring = true)
            onNodeWithContentDescription("Back").performClick()
            scrollToText("Jump back in")
            onNodeWithText("Album · Nova Lane").assertExists()
            scrollToText("Your playlists")
            onNodeWithText("Road trip").assertExists()
            for (shelf in listOf("Recently added", "Your top artists", "Synth-pop", "Indie Folk", "Electronic")) scrollToText(shelf)

            scrollToText("Popular right now")
            onNodeWithText("Golden Hour").performClick()
            waitForText("Get this song?")
            onNodeWithText("finds it on YouTube", substring = true).assertExists()
            onNodeWithText("Cancel").performClick()
            until("the dialog closes") { onAllNodesWithText("Get this song?").fetchSemanticsNodes().isEmpty() }
            // Cancelling is checked on the PC side: its job list must still be empty.
            assertEquals(0, phone.pc.jobs().getJSONArray("jobs").length())

            scrollToText("Picked for you")
            scrollToText("New releases")
            scrollToText("More from artists you like")
            onAllNodesWithText("2021 · Nova Lane").onFirst().performClick()
            waitForText("You have 3")
            // The album row reports the songs already owned, and the button offers only the one
            // that is missing.
            onNodeWithText("Get album (1 songs)").performClick()
            waitForText("Getting 1 of 1", substring = true)
            val job = phone.pc.jobs().getJSONArray("jobs").getJSONObject(0)
            // The single job must carry both the catalog song's key and the album it belongs to.
            assertEquals("cs-tidewater" to "ca-glass-harbor", job.getJSONObject("song").getString("key") to job.getString("album"))
            onNodeWithText("Close").performClick()
        }
    }

    /**
     * A query with no match shows the empty message, and "nova" is checked under each result tab.
     * Tapping a song plays it with the search as context. The query is kept as a recent search
     * until removed, and a genre tile opens its songs.
     */
    @Test
    fun searchFindsByTabPlaysAResultKeepsRecentSearchesAndBrowsesGenres() = TestPhone().use { phone ->
        phone.pc.pcPlaylist("p1", "Nova nights", "t01")
        runAppTest {
            val box = openSearch(phone)
            box.performTextInput("zzz")
            waitForText("Nothing found for \"zzz\"")
            box.performTextClearance()
            box.performTextInput("nova")
            waitForText("Top result")
            scrollToText("Nova nights")
            chip("Artists")
            waitForText("Nova Lane")
            onNodeWithText("Top result").assertDoesNotExist()
            chip("Albums")
            waitForText("Album · 2021 · Nova Lane")
            onAllNodesWithText("Album · Nova Lane").assertCountEquals(2)
            chip("Playlists")
            waitForText("Nova nights")
            chip("Songs")
            tapText("Parallel Hearts")
            // The play context's ref marks where playback started; here it must be the search.
            until("Parallel Hearts plays from the search") {
                phone.app.player.state.value.let { it.current == "t05" && it.context?.ref == "search" }
            }

            // The clear control is found by content description, since its text alone would also
            // match other nodes.
            scrollToText("Clear", matching = hasContentDescription("Clear")).performClick()
            waitForText("Recent")
            // Clearing the box is what makes the query show under Recent and stores it.
            assertEquals(listOf("nova"), phone.app.store.recentSearches)
            onNodeWithContentDescription("Remove").performClick()
            until("the recent search is gone") { onAllNodesWithText("nova").fetchSemanticsNodes().isEmpty() }
            assertEquals(emptyList<String>(), phone.app.store.recentSearches)

            tapText("Indie Folk")
            waitForText("Browsing Indie Folk")
            for (song in listOf("Paper Lanterns", "Cedar Road", "Winter Orchard")) waitForText(song)
        }
    }

    /**
     * A song get downloads on the PC and then plays, a second get is cancelled, and an album get
     * adds all its songs.
     */
    @Test
    fun getsACatalogSongThatThenPlaysCancelsOneAndGetsAWholeAlbum() = TestPhone().use { phone ->
        runAppTest {
            val box = openSearch(phone)
            box.performTextInput("golden")
            tapText("Golden Hour")
            waitForText("Get this song?")
            onNodeWithText("Get this song").performClick()
            waitForText("Downloading", substring = true)
            // Allows 60 s for the download. The current track id is resolved through the library's
            // byId, because the new song's id is only known once the library holds it.
            until("Golden Hour plays", 60) {
                phone.app.player.state.value.current?.let { phone.app.repo.library.value?.byId?.get(it)?.title } == "Golden Hour"
            }
            waitForText("In your library")

            box.performTextClearance()
            box.performTextInput("signal")
            tapText("Signal Fire")
            onNodeWithText("Get this song").performClick()
            until("the get can be cancelled") { onAllNodesWithContentDescription("Cancel").fetchSemanticsNodes().isNotEmpty() }
            onNodeWithContentDescription("Cancel").performClick()
            // The cancel is checked on the PC, where the job for that song key must reach state
            // "cancelled".
            waitFor("the PC cancels it") {
                val jobs = phone.pc.jobs().getJSONArray("jobs")
                (0 until jobs.length()).map { jobs.getJSONObject(it) }
                    .any { it.getJSONObject("song").getString("key") == "cs-signal-fire" && it.getString("state") == "cancelled" }
            }

            box.performTextClearance()
            box.performTextInput("river")
            tapText("2025 · The Quiet Foxes")
            onNodeWithText("Get album (3 songs)").performClick()
            waitForText("of 3…", substring = true)
            waitForText("River Hymns: 3 songs added", seconds = 60)
            // The album's songs must follow the PC's first 13 tracks, in album order.
            assertEquals(listOf("Riverstone", "Lantern Song", "Home by Dusk"), phone.pc.tracks().drop(13).map { it.getString("title") })
        }
    }
}
