/*
 * Robolectric tests of the app's updater, run against the test PC server. checkAndInstall calls
 * check and install in order. With no offer, check finds nothing and install reports the PC's 404.
 * Once the PC offers a newer build, install writes the APK into a PackageInstaller session, and a
 * session callback sees that session commit. A later check with the PC stopped keeps the earlier
 * offer. installerMessages sends status broadcasts to UpdateReceiver and reads back the message
 * the updater state shows.
 */
package com.branonix.mobile.data

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Handler
import android.os.Looper
import com.branonix.mobile.TestPhone
import com.branonix.mobile.await
import com.branonix.mobile.waitUntil
import com.branonix.pc.PcServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val phone = TestPhone()
    private val app = phone.app
    private val updater = app.updater

    @After fun close() = phone.close()

    @Test
    fun checkAndInstall() {
        phone.pair()
        // the PC has this very build: nothing to offer, and nothing to download
        await { updater.check() }
        assertNull(updater.state.value.versionName)
        assertTrue(updater.state.value.checkedAt > 0)
        await { updater.install() }
        assertEquals("Your PC doesn't have an update to send (404).", updater.state.value.message)
        assertNull(updater.state.value.progress)

        phone.pc.offerUpdate()
        await { updater.check() }
        // The offered versionCode is PcServer.APP_BUILD + 1, one past the build the first check
        // found on the PC.
        assertEquals("0.3" to PcServer.APP_BUILD + 1, updater.state.value.versionName to updater.state.value.versionCode)
        assertNull(updater.state.value.message)

        // the APK goes into an installer session for this app, which is committed
        val installer = app.packageManager.packageInstaller
        // This is set by onFinished on the main looper. waitUntil idles that looper, so the
        // callback can run while the test polls.
        var finished: Pair<Int, Boolean>? = null
        installer.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            override fun onFinished(sessionId: Int, success: Boolean) { finished = sessionId to success }
        }, Handler(Looper.getMainLooper()))
        await { updater.install() }
        // A progress of 1 marks the finished download, where the 404 case left it null.
        assertEquals(1f, updater.state.value.progress)
        val session = installer.allSessions.last()
        assertEquals(app.packageName, session.appPackageName)
        // The wait compares against the last session's own id, so an earlier session finishing
        // would not satisfy it.
        waitUntil("the session is committed") { finished == session.sessionId to true }

        // the PC gone: a check leaves the offer as it was
        phone.pc.stop()
        await { updater.check() }
        // checking is false again, so the failed check has ended, yet versionName still holds the
        // earlier offer.
        assertEquals(false to "0.3", updater.state.value.let { it.checking to it.versionName })
    }

    @Test
    fun installerMessages() {
        // Broadcasts the install status to UpdateReceiver, idles the main looper so the receiver
        // runs, then returns the message the updater now shows.
        fun status(status: Int, extra: Intent.() -> Unit = {}): String? {
            app.sendBroadcast(Intent(app, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, status).apply(extra))
            shadowOf(Looper.getMainLooper()).idle()
            return updater.state.value.message
        }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // On pending user action the given confirm intent is started. An activity started from a
        // non-activity context needs FLAG_ACTIVITY_NEW_TASK, which is why the flag is checked.
        status(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, confirm) }
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        // A conflict gets a fixed explanation, a storage failure passes the installer's
        // EXTRA_STATUS_MESSAGE through after a prefix, and an abort gets a fixed text.
        assertEquals("This update was built with a different signing key, so Android won't install it over this app.",
            status(PackageInstaller.STATUS_FAILURE_CONFLICT))
        assertEquals("Update didn't install: INSTALL_FAILED_INSUFFICIENT_STORAGE",
            status(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_INSUFFICIENT_STORAGE") })
        assertEquals("Update was cancelled.", status(PackageInstaller.STATUS_FAILURE_ABORTED))
    }
}
