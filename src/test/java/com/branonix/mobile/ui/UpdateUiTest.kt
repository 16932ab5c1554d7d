/*
 * Follows an update offered by the PC, as seen from About. The user first grants the install
 * permission in system Settings, then the APK is downloaded and handed to the package installer.
 * Each installer outcome is sent by firing the PendingIntent that the app registered for the
 * session, with a status extra, and the banner text is checked for each outcome.
 */
package com.branonix.mobile.ui

import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.branonix.mobile.TestPhone
import com.branonix.mobile.data.UpdateReceiver
import com.branonix.mobile.waitUntil as waitFor
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class UpdateUiTest {
    @Test
    fun newerBuildOnThePcIsAllowedDownloadedAndTheInstallersAnswersReachTheBanner() = TestPhone().use { phone ->
        phone.pc.offerUpdate()
        // The update is offered before the app runs, so About lists it the first time it opens.
        runAppTest {
            val activity = home(phone, play = false)
            val app = phone.app
            onNodeWithContentDescription("Settings").performClick()
            onNodeWithText("About").performClick()
            waitForText("Update available")
            waitForText("First, allow Branonix to install updates (one time).")
            onNodeWithText("Allow").performClick()
            // Allow has to send the user to the system setting for installing unknown apps.
            assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
            // the system's screen covers the app; the user allows and comes back
            activity.pause().stop()
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            activity.restart().start().resume()
            waitForText("Branonix 0.3 (build 415235) is ready on your PC.")

            // The app's PendingIntent uses the session id as its request code. FLAG_NO_CREATE
            // fetches that same PendingIntent and gives null, so the send throws, if the app made
            // none.
            val installer = app.packageManager.packageInstaller
            // the installer answers the last session through the PendingIntent the app gave it
            fun answer(status: Int, extra: Intent.() -> Unit = {}) =
                PendingIntent.getBroadcast(app, installer.allSessions.last().sessionId, Intent(app, UpdateReceiver::class.java),
                    PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE,
                ).send(app, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
            fun update(status: Int, extra: Intent.() -> Unit = {}) {
                onNodeWithText("Update").performClick()
                // Compose's own wait leaves the main looper, where the installer's answers land, still
                waitUntil("downloaded", 20_000) { onAllNodesWithText("Downloading from your PC… 100%").fetchSemanticsNodes().isNotEmpty() }
                // the installer stand-in takes the APK and answers at once, without a status
                waitFor("the installer has it") { waitForIdle(); onAllNodesWithText("Downloading", substring = true).fetchSemanticsNodes().isEmpty() }
                // The status is sent only after the download has finished and the session has been
                // handed over.
                answer(status, extra)
            }
            update(PackageInstaller.STATUS_FAILURE_CONFLICT)
            // A conflict status is shown as the signing-key message.
            waitForText("This update was built with a different signing key, so Android won't install it over this app.")

            val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
            // Pending user action carries the system's confirm intent, which the app has to start.
            update(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
            waitFor("the install screen opens") { shadowOf(app).peekNextStartedActivity()?.action == confirm.action }
            // The same session then ends aborted with a message, and the banner shows that message
            // as it was sent.
            answer(PackageInstaller.STATUS_FAILURE_ABORTED) {
                putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED: User rejected permissions")
            }
            waitForText("Update didn't install: INSTALL_FAILED_ABORTED: User rejected permissions")

            update(PackageInstaller.STATUS_SUCCESS)
            // After success, About reports the installed build as the latest one.
            waitForText("Build 415234 · You have the latest version")
        }
    }
}
