/*
 * Tests playback across devices. Playback moves from the phone to the PC and back, and the mini
 * player drives a PC that is playing. Commands from the PC run on the phone, and the volume keys
 * act on the PC. The tests check the phone's player state, the PC's reported state and the
 * commands sent to it, and a MediaController session for volume. The helpers home and playAlbum
 * come before most steps.
 */
package com.branonix.mobile.ui

import android.content.ComponentName
import android.view.KeyEvent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.branonix.mobile.TestPhone
import com.branonix.mobile.player.PlaybackService
import com.branonix.mobile.waitUntil as waitFor
import com.branonix.pc.PcConnect.Companion.PC_ID
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class DevicesUiTest {
    @Test
    fun sheetListsThePcAndTheSpeakerAndSendsWhatPlaysHereToThePc() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            onNodeWithContentDescription("Back").performClick()
            onNodeWithContentDescription("Devices").performClick()
            waitForText("This phone")
            waitForText("Living Room speaker")
            // Runs the row's click action directly through semantics instead of a touch.
            onNodeWithText("Studio PC").performSemanticsAction(SemanticsActions.OnClick)
            waitFor("the PC plays it") { phone.pc.state()?.run { optString("track") == "t01" && optBoolean("playing") } == true }
            // The last command sent to the PC carries the whole album queue, not just the current
            // song.
            assertEquals(JSONArray(listOf("t01", "t02", "t03")).toString(), phone.pc.commandsTo().last().getJSONArray("queue").toString())
            waitForText("Playing on Studio PC")
            // Once the PC takes over, playback on the phone must stop.
            waitFor("the phone stops") { !phone.app.player.state.value.playing }
        }
    }

    @Test
    fun miniPlayerDrivesWhatThePcPlaysAndThisPhoneTakesItOver() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            waitForText("Paused on Studio PC")
            waitForText("Harbor Lights")
            onNodeWithContentDescription("Play").performClick()
            waitFor("the PC plays") { phone.pc.state()?.optBoolean("playing") == true }
            waitForText("Playing on Studio PC")
            waitFor("a few seconds on the PC") { phone.pc.livePosition() > 2 }
            onNodeWithContentDescription("Pause").performClick()
            waitFor("the PC pauses") { phone.pc.state()?.optBoolean("playing") == false }
            waitForText("Paused on Studio PC")
            // The PC's position, in seconds, at the moment it paused.
            val at = phone.pc.livePosition()

            onNodeWithText("Paused on Studio PC").performClick()
            onNodeWithText("This phone").performSemanticsAction(SemanticsActions.OnClick)
            val st = { phone.app.player.state.value }
            waitFor("the phone plays it") { st().current == "t01" && st().playing }
            // The phone resumes where the PC paused, less 500 ms of slack. For example, a pause at
            // 3 s requires at least 2500 ms.
            assertTrue(phone.app.player.position >= at * 1000 - 500)
            // Handing back clears the PC's playing state, and the last command it got is a pause.
            waitFor("the PC lets go") { phone.pc.state() == null }
            assertEquals("pause", phone.pc.commandsTo().last().getString("cmd"))
        }
    }

    @Test
    fun commandsFromAnotherDeviceRunHereAndThePhoneReportsItsState() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            onNodeWithContentDescription("Back").performClick()
            val me = phone.app.connect.deviceId
            val st = { phone.app.player.state.value }
            // Each command targets this phone's device id, as another device would address it.
            fun send(cmd: String, extra: JSONObject = JSONObject()) = phone.pc.command(me, cmd, extra)

            send("pause")
            waitFor("paused by the PC") { !st().playing }
            onNodeWithContentDescription("Play").assertExists()
            send("play")
            waitFor("playing again") { st().playing }
            send("next")
            waitForText("Static Bloom")
            send("seek", JSONObject().put("position", 100))
            // The seek is in seconds: 100 becomes 100 000 ms. The 3 s window allows for play after
            // the seek.
            waitFor("at 1:40") { phone.app.player.position in 100_000..103_000 }
            send("volume", JSONObject().put("level", 0.3))
            val token = SessionToken(phone.app, ComponentName(phone.app, PlaybackService::class.java))
            val session = MediaController.Builder(phone.app, token).buildAsync()
            // Reads the volume through a MediaController connected to PlaybackService once the
            // controller has finished connecting.
            waitFor("volume 0.3") { session.isDone && session.get().volume == 0.3f }

            // Loads a new queue starting at index 1, so t11 (Neon Rain) plays from 5 s with the
            // album context.
            send("load", JSONObject().put("queue", JSONArray(listOf("t10", "t11"))).put("index", 1).put("position", 5)
                .put("context", JSONObject().put("kind", "album").put("name", "Night Transit").put("ref", "album:mara eld night transit")))
            waitForText("Neon Rain")
            // The phone reports its own state to the PC under its device id.
            waitFor("the PC hears the phone plays Neon Rain") {
                phone.pc.state(me)?.run { optString("track") == "t11" && optBoolean("playing") } == true
            }
        }
    }

    @Test
    fun volumeKeysGoToTheSystemHereAndStepTheVolumeOfThePcPlaying() = TestPhone().use { phone ->
        runAppTest {
            val activity = home(phone).get()
            // Sends key down then key up and returns whether the key was handled. Both events must
            // give the same answer.
            fun key(code: Int) = activity.onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)).also {
                assertEquals(it, activity.onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code)))
            }
            playAlbum("Glass Harbor", "Harbor Lights")
            waitFor("playing here") { phone.app.player.state.value.playing }
            // While this phone plays, the key is not handled, so the system volume takes it.
            assertFalse(key(KeyEvent.KEYCODE_VOLUME_UP))
            onNodeWithContentDescription("Back").performClick()
            onNodeWithContentDescription("Pause").performClick()

            phone.pc.command(PC_ID, "play")
            waitForText("Playing on Studio PC")
            // Once the PC is playing, the activity handles the key and the volume shown steps to
            // 86.
            assertTrue(key(KeyEvent.KEYCODE_VOLUME_UP))
            waitForText("86")
            waitForText("Studio PC")
            waitFor("the PC at 86%") { (phone.pc.state()!!.getDouble("volume") * 100).toInt() == 86 }
            assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
            assertTrue(key(KeyEvent.KEYCODE_VOLUME_DOWN))
            waitForText("73")
            waitFor("the PC at 73%") { (phone.pc.state()!!.getDouble("volume") * 100).toInt() == 73 }
            // One volume command per key press: one up and two downs make three.
            assertEquals(3, phone.pc.commandsTo().count { it.getString("cmd") == "volume" })
        }
    }
}
