// The phone's stand-in: no Android device here, so Robolectric is the phone. main() runs PhoneScreen
// through JUnitCore; it builds MainActivity from the manifest and shows what setContent handed over
// in a 412x860 window. Escape is Back (sheets and dialogs open in windows of their own, which take it
// first, as their windows do on Android), Page Up and Page Down are the volume keys, and closing the
// window finishes the activity. -Drun.seconds=N closes it after N seconds. The parts of Android the app hands
// work to are played here too: the browser prints what it opens, the "install unknown apps" screen allows at
// once, and the installer answers each committed update as -Dphone.install says (success, conflict or cancel).
package com.branonix.mobile.phone

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import androidx.compose.ui.awt.ComposePanel
import com.branonix.mobile.MainActivity
import com.branonix.mobile.data.UpdateReceiver
import com.branonix.mobile.player.PlaybackService
import java.awt.AWTEvent
import java.awt.Dimension
import java.awt.GraphicsEnvironment
import java.awt.KeyboardFocusManager
import java.awt.Toolkit
import java.awt.Window
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.util.concurrent.ConcurrentLinkedQueue
import javax.swing.JFrame
import javax.swing.SwingUtilities
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.awt.event.KeyEvent as AwtKey

fun main() {
    System.setProperty("java.awt.headless", "false")
    System.setProperty("compose.layers.type", "WINDOW")
    GraphicsEnvironment.isHeadless()
    val result = JUnitCore.runClasses(PhoneScreen::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** What Android does for the app's MediaSessionService: a bind to it reaches the running service. */
fun hostPlaybackService(): PlaybackService {
    val app = RuntimeEnvironment.getApplication()
    val service = Robolectric.setupService(PlaybackService::class.java)
    shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), service.onBind(Intent()))
    return service
}

@RunWith(RobolectricTestRunner::class)
class PhoneScreen {
    @Test
    fun show() {
        hostPlaybackService()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        val content = activity.get().content ?: error("MainActivity set no content")
        val onMain = ConcurrentLinkedQueue<() -> Unit>()
        val open = java.util.concurrent.atomic.AtomicBoolean(true)
        SwingUtilities.invokeAndWait {
            val frame = JFrame("Branonix")
            val panel = ComposePanel()
            panel.preferredSize = Dimension(412, 860)
            panel.setContent { content() }
            frame.contentPane.add(panel)
            frame.pack()
            frame.defaultCloseOperation = JFrame.DISPOSE_ON_CLOSE
            frame.addWindowListener(object : WindowAdapter() {
                override fun windowClosed(e: WindowEvent) = open.set(false)
            })
            KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher { e ->
                val code = when (e.keyCode) {
                    AwtKey.VK_PAGE_UP -> KeyEvent.KEYCODE_VOLUME_UP
                    AwtKey.VK_PAGE_DOWN -> KeyEvent.KEYCODE_VOLUME_DOWN
                    // a sheet's or dialog's own window takes Back itself
                    AwtKey.VK_ESCAPE -> if (SwingUtilities.getWindowAncestor(e.component) == frame) KeyEvent.KEYCODE_BACK
                        else return@addKeyEventDispatcher false
                    else -> return@addKeyEventDispatcher false
                }
                when {
                    e.id == AwtKey.KEY_PRESSED && code == KeyEvent.KEYCODE_BACK ->
                        onMain += { @Suppress("DEPRECATION") activity.get().onBackPressed() }
                    e.id == AwtKey.KEY_PRESSED -> onMain += { activity.get().onKeyDown(code, KeyEvent(KeyEvent.ACTION_DOWN, code)) }
                    e.id == AwtKey.KEY_RELEASED -> onMain += { activity.get().onKeyUp(code, KeyEvent(KeyEvent.ACTION_UP, code)) }
                }
                true
            }
            // the last sheet's or dialog's window closing hands the keys back to the main window, so Escape is Back again
            Toolkit.getDefaultToolkit().addAWTEventListener({ e ->
                if (e.id == WindowEvent.WINDOW_CLOSED && e.source !== frame && Window.getWindows().none { it !== frame && it.isShowing }) {
                    frame.toFront(); panel.requestFocus()
                }
            }, AWTEvent.WINDOW_EVENT_MASK)
            frame.isVisible = true
        }
        RuntimeEnvironment.getApplication().packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(id: Int) {}
            override fun onBadgingChanged(id: Int) {}
            override fun onActiveChanged(id: Int, active: Boolean) {}
            override fun onProgressChanged(id: Int, progress: Float) {}
            // a committed session finishes with success; one the app abandons gets no answer
            override fun onFinished(id: Int, success: Boolean) { if (success) finished += id to System.currentTimeMillis() + 1000 }
        }, android.os.Handler(Looper.getMainLooper()))
        val until = System.currentTimeMillis() + (System.getProperty("run.seconds")?.toLongOrNull() ?: 3600) * 1000
        while (open.get() && !activity.get().isFinishing && System.currentTimeMillis() < until) {
            while (true) (onMain.poll() ?: break)()
            system(activity)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(16)
        }
        activity.pause().stop().destroy()
    }

    private val finished = ConcurrentLinkedQueue<Pair<Int, Long>>()

    private fun system(activity: ActivityController<MainActivity>) {
        val app = RuntimeEnvironment.getApplication()
        val started = shadowOf(app).nextStartedActivity
        if (started?.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES) {
            activity.pause().stop()
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            println("Settings: Branonix may install unknown apps now.")
            activity.restart().start().resume()
        } else if (started != null) println("Opened: $started")
        // Robolectric's own installer answers first, without a status; the stand-in's answer follows it
        val (id, at) = finished.peek() ?: return
        if (System.currentTimeMillis() < at) return
        finished.poll()
        val answer = when (System.getProperty("phone.install", "success")) {
            "conflict" -> Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_CONFLICT)
            "cancel" -> Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_ABORTED)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "INSTALL_FAILED_ABORTED: User rejected permissions")
            else -> Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)
        }
        println("Installer: session $id answers ${answer.extras}")
        // Android sends the install status to whatever IntentSender the app passed to commit().
        // This stub only reaches a broadcast to UpdateReceiver that the app created with the
        // session id as its request code. It sends nothing when no such PendingIntent exists.
        PendingIntent.getBroadcast(app, id, Intent(app, UpdateReceiver::class.java), PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
            ?.send(app, 0, answer)
    }
}
