// Stand-in for androidx.media3.session.MediaController (Google's Maven isn't reachable here):
// binds to the app's MediaSessionService through the host (Context.bindService), and once
// connected is the session's player: every Player call goes to it; listeners see the controller.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture

class MediaController private constructor(
    private val context: Context,
    private val player: Player,
    private val connection: ServiceConnection,
) : Player by player {
    private val forwards = HashMap<Player.Listener, Player.Listener>()
    private var connected = true

    override fun addListener(listener: Player.Listener) {
        if (listener in forwards) return
        val forward = object : Player.Listener {
            override fun onEvents(player: Player, events: Player.Events) = listener.onEvents(this@MediaController, events)
        }
        forwards[listener] = forward; player.addListener(forward)
    }

    override fun removeListener(listener: Player.Listener) { forwards.remove(listener)?.let(player::removeListener) }

    /** Disconnects from the session (the player itself stays with the service). */
    override fun release() {
        if (!connected) return
        connected = false
        forwards.values.forEach(player::removeListener); forwards.clear()
        context.unbindService(connection)
    }

    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            val connection = object : ServiceConnection {
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    // no binder (the service can't be bound): the future stays incomplete, as on Android
                    val session = (service as? MediaSessionService.SessionBinder)
                        ?.connect(MediaSession.ControllerInfo(token.callerPackage)) ?: return
                    future.set(MediaController(context, session.player, this))
                }
                override fun onServiceDisconnected(name: ComponentName?) {}
            }
            val intent = Intent(MediaSessionService.SERVICE_INTERFACE).setComponent(token.component)
            if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE))
                future.setException(IllegalStateException("can't bind ${token.component}"))
            return future
        }
    }
}
