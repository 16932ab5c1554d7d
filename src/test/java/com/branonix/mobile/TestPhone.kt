// Test helper: the app as BranonixApp builds it with the PC stand-in on a free 127.0.0.1 port; waiting.
package com.branonix.mobile

import android.os.Looper
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Track
import com.branonix.mobile.phone.hostPlaybackService
import com.branonix.mobile.player.PlaybackService
import com.branonix.mobile.player.PlayerConn
import com.branonix.pc.PcServer
import java.io.Closeable
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class TestPhone : Closeable {
    val app = RuntimeEnvironment.getApplication() as BranonixApp
    /**
     * Port 0 lets the server pick a free port, and start() returns the chosen one.
     */
    val pc = PcServer(port = 0)
    val pcPort = pc.start()
    private var service: PlaybackService? = null

    /** Pairs as typing the PC's address and code does. */
    fun pair() = apply { await { app.net.pair(listOf("127.0.0.1:$pcPort"), pc.code, "Test phone") }.getOrThrow() }

    /**
     * join() waits for the load so library.value is set. The !! fails the test if it isn't.
     */
    fun library(): Library = await { app.repo.refresh().join(); app.repo.library.value!! }

    /** The player, connected to PlaybackService through the host's binding. */
    fun player(): PlayerConn {
        // The service is kept so close() can destroy it.
        service = hostPlaybackService()
        app.player.connect()
        // a connected controller publishes its (empty) state: index 0 instead of the initial -1
        waitUntil("the player connects") { app.player.state.value.index == 0 }
        return app.player
    }

    /**
     * getValue throws for an unknown id, and library() must have run first.
     */
    fun tracks(vararg ids: String): List<Track> = ids.map { app.repo.library.value!!.byId.getValue(it) }

    override fun close() {
        service?.onDestroy()
        pc.stop()
    }
}

/**
 * Runs a suspend call to completion, blocking the calling test thread.
 */
fun <T> await(block: suspend () -> T): T = runBlocking { block() }

/** Polls [done] with the main looper idled, until it holds or the deadline passes. */
fun waitUntil(what: String, seconds: Int = 30, done: () -> Boolean) {
    // nanoTime is monotonic. The 30 s default gives 30,000,000,000 ns, and the Long literal keeps
    // the product out of Int overflow.
    val end = System.nanoTime() + seconds * 1_000_000_000L
    while (true) {
        // Idles queued main-looper work first, so posted results land before each check.
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        if (System.nanoTime() > end) throw AssertionError("timed out waiting until $what")
        Thread.sleep(10)
    }
}

private val localhost: InetAddress = InetAddress.getByName("127.0.0.1")

/** A port on 127.0.0.1 that nothing listens on. */
fun closedPort(): Int = ServerSocket(0, 1, localhost).use { it.localPort }

/** Forwards a free 127.0.0.1 port to [port]: the same PC reached at another address. Returns the port. */
fun forwardTo(port: Int): Int {
    // Port 0 picks a free port, with a backlog of 50.
    val server = ServerSocket(0, 50, localhost)
    // The accept loop never ends. Daemon threads don't keep the JVM alive.
    thread(isDaemon = true) {
        while (true) {
            val a = server.accept()
            val b = Socket(localhost, port)
            // One copier thread per direction. When either copy ends, both sockets close, which
            // ends the other copy too.
            for ((from, to) in listOf(a to b, b to a)) thread(isDaemon = true) {
                // Copy errors, such as the other thread closing the socket, are swallowed.
                runCatching { from.getInputStream().copyTo(to.getOutputStream()) }
                a.close(); b.close()
            }
        }
    }
    return server.localPort
}
