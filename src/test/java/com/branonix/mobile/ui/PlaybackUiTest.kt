/*
 * Exercises playback end to end through shared helpers that pair a TestPhone, show Home, open and
 * start an album, open NowPlaying and press the topmost copy of a button. The tests chain these
 * helpers and then check the phone app's player state (current id, playing, shuffle, repeat,
 * upNext, opus), not only the screen. Each check polls with waitFor until that state catches up
 * with the tap.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.InternalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.runInternalSkikoComposeUiTest
import androidx.compose.ui.test.swipeRight
import androidx.compose.ui.unit.Density
import androidx.media3.common.Player
import com.branonix.mobile.MainActivity
import com.branonix.mobile.TestPhone
import com.branonix.mobile.waitUntil as waitFor
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.time.Duration.Companion.minutes
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController

/** A Compose UI test whose effects (collectAsState among them) run queued on the UI thread: the
 *  default unconfined dispatcher resumes flow collectors on whichever thread emits, such as the
 *  Robolectric main thread, writing Compose state while the UI thread composes. */
@OptIn(ExperimentalTestApi::class, InternalTestApi::class, InternalComposeUiApi::class)
internal fun runAppTest(block: suspend ComposeUiTest.() -> Unit) = runInternalSkikoComposeUiTest(
    1024, 768, Density(1f), EmptyCoroutineContext, EmptyCoroutineContext, 3.minutes, null, StandardTestDispatcher(), block,
)

/** Paired (and with the player service up when [play]), the app shown on Home. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.home(phone: TestPhone, play: Boolean = true): ActivityController<MainActivity> {
    // Pairing runs before showApp, so the app opens already paired and lands on Home rather than
    // on the pairing form.
    phone.pair()
    // Tests that only browse or change settings pass play = false and don't start the player.
    if (play) phone.player()
    // Returns the controller so callers can drive the activity's lifecycle or send it Back;
    // waiting for Home means the caller's first tap finds the page composed.
    return showApp().also { waitForText("Recently added") }
}

/** Opens an album from Home and plays it from its Play button. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.playAlbum(album: String, firstSong: String) {
    // An album title can show in more than one row of Home, so the first match is tapped.
    onAllNodesWithText(album).onFirst().performClick()
    waitForText("Album", substring = true)
    // More than one node can be described as Play, so the first is taken; seeing the first song's
    // title afterwards confirms that playback started.
    onAllNodesWithContentDescription("Play").onFirst().performClick()
    waitForText(firstSong)
}

/** Taps the MiniPlayer (the clickable row holding the Devices button): NowPlaying opens. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.openPlayer() {
    // Matches the row by its Devices child rather than by its text, which changes with the song
    // that is playing.
    onNode(hasClickAction() and hasAnyChild(hasContentDescription("Devices"))).performClick()
    waitForText("PLAYING FROM")
}

/** The topmost of the buttons with this description (overlays come last). */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.tapTop(desc: String) = onAllNodesWithContentDescription(desc).onLast().performClick()

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PlaybackUiTest {
    @Test
    fun playsAListAndDrivesItFromMiniPlayerAndNowPlaying() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            // Reads the player state afresh on each call, so every waitFor below sees the latest
            // value.
            val st = { phone.app.player.state.value }
            // Both conditions are needed: t01 only says which song is loaded, and playing says
            // that it has actually started.
            waitFor("Harbor Lights plays") { st().current == "t01" && st().playing }
            // Going Home leaves playback running, so the Pause and Play pressed next belong to the
            // MiniPlayer.
            onNodeWithText("Home").performClick()
            onNodeWithContentDescription("Pause").performClick()
            waitFor("paused") { !st().playing }
            onNodeWithContentDescription("Play").performClick()
            waitFor("resumed") { st().playing }

            openPlayer()
            // NowPlaying is drawn over the MiniPlayer, which has buttons with the same
            // descriptions, so tapTop takes the last one, the overlay's.
            tapTop("Next")
            waitFor("next song") { st().current == "t02" }
            waitForText("Static Bloom")
            tapTop("Previous")
            waitFor("previous song") { st().current == "t01" }
            tapTop("Pause")
            waitFor("paused in NowPlaying") { !st().playing }
            // The seek bar is the only node exposing SetProgress, and the fraction 0.5 asks for
            // half the song.
            onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
            waitForText("1:47")
            // Half of the 214.6 s song is 107.3 s. The screen shows that as 1:47, and the player
            // position should read 107,300 ms within 500 ms.
            assertEquals(107_300.0, phone.app.player.position.toDouble(), 500.0)

            tapTop("Shuffle")
            waitFor("shuffle on") { st().shuffle }
            // the repeat cycle: all, one, off
            for (mode in listOf(Player.REPEAT_MODE_ALL, Player.REPEAT_MODE_ONE, Player.REPEAT_MODE_OFF)) {
                tapTop("Repeat")
                // Each tap has to move exactly one step through the cycle, so the modes are
                // awaited in order and a skipped mode fails the wait.
                waitFor("repeat mode $mode") { st().repeat == mode }
            }
        }
    }

    @Test
    fun queuePageAddsPlaysNextJumpsAndRemoves() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            // Back leaves the album page for Home, where the Lowlight album is listed.
            onNodeWithContentDescription("Back").performClick()
            onAllNodesWithText("Lowlight").onFirst().performClick()
            waitForText("Slow Satellite")
            // swipe a row right: add to queue; long-press: its menu, Play next
            onNodeWithText("Parallel Hearts").performTouchInput { swipeRight() }
            waitForText("Added to queue")
            onNodeWithText("Slow Satellite").performTouchInput { longClick() }
            // (a pointer tap on a sheet item of the desktop stand-in also reaches the MiniPlayer under it)
            onNodeWithText("Play next").performSemanticsAction(SemanticsActions.OnClick)
            waitForText("Plays next")
            onNodeWithText("Home").performClick()
            openPlayer()
            tapTop("Queue")
            waitForText("Next in queue")
            waitForText("Next from: Glass Harbor")
            // The expected top-to-bottom order of the queue page: its header, the play-next song,
            // then the swiped one, then the album's remaining songs under their own header.
            val order = listOf("Next in queue", "Slow Satellite", "Parallel Hearts", "Next from: Glass Harbor", "Static Bloom", "Undertow")
                .map { onNodeWithText(it).fetchSemanticsNode().boundsInRoot.top }
            // Compares the tops of the nodes, so any row out of place makes the list differ from
            // its sorted copy.
            assertEquals(order.sorted(), order)

            // remove Parallel Hearts (second in the up-next list), then jump to Undertow
            onAllNodesWithContentDescription("Remove from queue")[1].performClick()
            // The remove click gives no direct answer, so the test polls until no node shows
            // Parallel Hearts.
            waitFor("Parallel Hearts removed") { onAllNodesWithText("Parallel Hearts").fetchSemanticsNodes().isEmpty() }
            onNodeWithText("Undertow").performClick()
            // Jumping to Undertow (t03) skips past Slow Satellite and Static Bloom, which are
            // ahead of it.
            waitFor("Undertow plays") { phone.app.player.state.value.current == "t03" }
            // After the jump nothing is left up next: the songs listed before Undertow, Slow
            // Satellite included, are dropped, and nothing followed it.
            assertEquals(listOf<String>(), phone.app.player.state.value.upNext.map { it.id })
        }
    }

    @Test
    fun dataSaverStreamsTheNextSongsAsOpus() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            onNodeWithContentDescription("Back").performClick()
            onNodeWithContentDescription("Settings").performClick()
            onNodeWithText("Playback").performClick()
            waitForText("The song playing now streams as the original file.")
            // The Playback page has one toggle, the data saver switch.
            onNode(isToggleable()).performClick()
            waitForText("Data saver (Opus)")
            // the song playing keeps its stream; the next one comes as Opus
            waitForText("The song playing now streams as the original file.")
            openPlayer()
            // Moving to the next song opens a new stream, the first one that the data saver
            // setting can affect.
            tapTop("Next")
            // Closing NowPlaying uncovers the Playback page, which then reports the new stream.
            tapTop("Close")
            waitForText("The song playing now streams as a small Opus file.")
            // The player state confirms Opus for the new song as well as the page's wording.
            assertEquals(true, phone.app.player.state.value.opus)
        }
    }

    @Test
    fun lyricsFollowTheSongAndShowPlainInstrumentalAndTimingStates() = TestPhone().use { phone ->
        runAppTest {
            home(phone)
            playAlbum("Glass Harbor", "Harbor Lights")
            onNodeWithContentDescription("Back").performClick()
            openPlayer()
            // 13 / 214.6 seeks to 13 s into Harbor Lights, so a timed line is already under way
            // when Lyrics opens.
            onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
                .performSemanticsAction(SemanticsActions.SetProgress) { it(13f / 214.6f) }
            tapTop("Lyrics")
            // the line being sung is the one drawn word by word; it moves on as the song plays
            val lines = listOf("The harbor hums a low refrain", "Lights are dancing on the rain", "Every ship that finds the shore")
            // Returns the index in lines of the single Text node that has span styles, the line
            // drawn word by word. It returns -1 when no node, or more than one node, is styled, or
            // when the styled text isn't in the list.
            val lit = {
                waitForIdle()
                onAllNodes(SemanticsMatcher("sung") { n -> n.config.getOrNull(SemanticsProperties.Text)?.any { it.spanStyles.isNotEmpty() } == true })
                    .fetchSemanticsNodes().map { lines.indexOf(it.config[SemanticsProperties.Text].joinToString()) }.singleOrNull() ?: -1
            }
            waitFor("a line sung") { lit() >= 0 }
            val first = lit()
            // A longer wait is passed here, because the song has to play on until it reaches the
            // next line.
            waitFor("the next line sung", 20) { lit() > first }
            // Two Closes: the first shuts the lyrics sheet and the second shuts NowPlaying.
            tapTop("Close"); tapTop("Close")

            playAlbum("Paper Lanterns", "Cedar Road")
            onNodeWithText("Home").performClick()
            openPlayer()
            tapTop("Lyrics")
            // Cedar Road's lyrics are plain, untimed text, so they show with no line being sung.
            waitForText("Fold the paper, light the wick")
            // Next moves to the following song, t08, whose lyrics the PC is still timing.
            tapTop("Close"); tapTop("Next"); tapTop("Lyrics")
            waitForText("Your PC is timing the lyrics", substring = true)
            // While the timing runs, the untimed lyric text still shows under the notice.
            waitForText("Down the cedar road we ran")
            // Once the PC finishes timing t08, the open lyrics view has to swap the notice for the
            // timed lyrics without being reopened.
            phone.pc.finishTiming("t08")
            waitFor("timed lyrics replace the notice") {
                waitForIdle()
                onAllNodesWithText("Your PC is timing the lyrics", substring = true).fetchSemanticsNodes().isEmpty()
            }
            waitForText("Lyrics from LRCLIB")
            tapTop("Close"); tapTop("Next"); tapTop("Lyrics")
            // The song after that is instrumental, so only the marker shows.
            waitForText("\u266a Instrumental")
        }
    }
}
