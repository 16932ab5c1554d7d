/*
 * Covers the settings screens: search filtering, a library refresh after the PC gains a song, and
 * the About link. It also checks the Connection page's address list, reconnect and unpair, and the
 * order in which Back closes overlays, then pages, then the app. Back is sent through the
 * activity's onBackPressed, which gives it to the last enabled BackHandler callback and otherwise
 * finishes the activity.
 */
package com.branonix.mobile.ui

import android.content.Intent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil as waitFor
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsUiTest {
    @Test
    fun searchFindsSettingsRefreshGetsNewMusicAndTheWebsiteOpens() = TestPhone().use { phone ->
        runAppTest {
            home(phone, play = false)
            onNodeWithContentDescription("Settings").performClick()
            // The search field is the only node that takes text, and the query opus should leave
            // only the Playback section.
            onNode(hasSetTextAction()).performTextInput("opus")
            // Waiting for Connection to disappear confirms that the filter ran before Playback is
            // checked to still be there.
            waitFor("only Playback matches") { waitForIdle(); onAllNodesWithText("Connection").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Playback").assertExists()
            onNodeWithContentDescription("Clear").performClick()
            onNode(hasSetTextAction()).performTextInput("zzz")
            waitForText("No settings match that.")
            onNodeWithContentDescription("Clear").performClick()

            onNodeWithText("Library").performClick()
            // 12 songs is the PC library's count before the test adds one.
            waitForText("12 songs")
            // The song is added under the PC's lock, and the app only shows the count of 13 after
            // the refresh below.
            phone.pc.locked {
                phone.pc.library.add(JSONObject().put("title", "Morning Tide").put("artist", "Nova Lane")
                    .put("album", "Lowlight").put("duration", 200.0), System.currentTimeMillis())
            }
            onNodeWithText("Refresh from your PC").performClick()
            waitForText("13 songs")
            onNodeWithContentDescription("Back").performClick()

            onNodeWithText("About").performClick()
            onNodeWithText("Open app-site.example").performClick()
            // The link goes through the LocalUriHandler that setContent installs, which starts an
            // ACTION_VIEW intent. Robolectric records that intent, so the test reads it back here.
            val opened = shadowOf(phone.app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, opened.action)
            assertEquals("https://app-site.example", opened.dataString)
        }
    }

    @Test
    fun yourPcAddressesAreAddedAndRemovedItReconnectsGoesOfflineAndUnpairs() = TestPhone().use { phone ->
        runAppTest {
            home(phone, play = false)
            onNodeWithContentDescription("Settings").performClick()
            onNodeWithText("Connection").performClick()
            waitForText("Connected to Studio PC over Internet")
            onNodeWithText("Add an address").performClick()
            // a typo in the port: the dialog says so and stays
            onNodeWithText("Address").performTextInput("192.168.1.20:77o7")
            onNodeWithText("Add").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("That isn't an address. Try one like 192.168.1.20:7747.")
            onNodeWithText("Address").performTextClearance()
            onNodeWithText("Address").performTextInput("192.168.1.20:7747")
            onNodeWithText("Add").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("http://192.168.1.20:7747")
            // The typed address is stored as a second entry of kind wifi, after the internet
            // address from pairing.
            assertEquals(listOf("internet", "wifi"), phone.app.store.addresses.map { it.kind })
            onNodeWithContentDescription("Remove http://192.168.1.20:7747").performClick()
            waitFor("the address is gone") { waitForIdle(); onAllNodesWithText("http://192.168.1.20:7747").fetchSemanticsNodes().isEmpty() }

            onNodeWithText("Reconnect").performClick()
            waitForText("Connected to Studio PC over Internet")
            // With the PC stopped, the next Reconnect can't reach it.
            phone.pc.stop()
            onNodeWithText("Reconnect").performClick()
            waitForText("Can't reach your PC. Is Branonix running with Phone access on?")

            onNodeWithText("Unpair this phone").performClick()
            // The first click only opened the confirmation dialog; its Unpair button does the
            // unpairing.
            onNodeWithText("Unpair").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("Connect to Branonix")
            // Unpairing clears the app's pairing state as well as showing the pairing form.
            assertFalse(phone.app.net.isPaired)
        }
    }

    @Test
    fun backClosesTheOverlaysThenThePagesThenLeaves() = TestPhone().use { phone ->
        runAppTest {
            // get() gives the MainActivity that the controller drives, so Back can be sent
            // straight to it.
            val activity = home(phone).get()
            playAlbum("Glass Harbor", "Harbor Lights")
            // Each Back goes to the last enabled back callback, and waitForIdle lets the UI settle
            // before the next check.
            @Suppress("DEPRECATION") val back = { activity.onBackPressed(); waitForIdle() }
            // The first Back leaves the album page for Home.
            back()
            waitForText("Recently added")
            onNodeWithContentDescription("Settings").performClick()
            onNodeWithText("About").performClick()
            waitForText("Website")
            // NowPlaying and then Lyrics open over the About page, giving three layers for Back to
            // close in order.
            openPlayer()
            tapTop("Lyrics")
            waitForText("Lyrics from LRCLIB")

            back()
            waitFor("lyrics closed") { waitForIdle(); onAllNodesWithText("Lyrics from LRCLIB").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("PLAYING FROM").assertExists()
            back()
            waitFor("NowPlaying closed") { waitForIdle(); onAllNodesWithText("PLAYING FROM").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Website").assertExists()
            back()
            waitForText("Search settings")
            back()
            waitForText("Recently added")
            assertFalse(activity.isFinishing)
            // On Home no callback is enabled, so this Back reaches Activity and finishes it.
            back()
            assertTrue(activity.isFinishing)
        }
    }
}
