// Test helper: MainActivity set up as the phone does it, its content shown in a Compose UI test.
package com.branonix.mobile.ui

import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import com.branonix.mobile.MainActivity
import com.branonix.mobile.waitUntil
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController

@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.showApp(): ActivityController<MainActivity> {
    // setup() takes the activity through create, start and resume before its content is read.
    val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
    // The activity's content is shown in the test's Compose host; !! fails if setup left it unset.
    setContent { activity.get().content!!() }
    return activity
}

/** Waits, idling the main looper and the UI, until [text] is on screen. */
@OptIn(ExperimentalTestApi::class)
fun ComposeUiTest.waitForText(text: String, substring: Boolean = false, seconds: Int = 30) =
    waitUntil("\"$text\" shows", seconds) {
        // Idles before every look so recompositions have landed.
        waitForIdle()
        onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }
