// Stand-in for androidx.media3.session.MediaSessionService (Google's Maven isn't reachable
// here): an android Service whose onBind (any Intent) returns a local Binder through which a
// MediaController in the same process gets the session that onGetSession gives.
package androidx.media3.session

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

abstract class MediaSessionService : Service() {
    private val binder = SessionBinder()

    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = binder

    inner class SessionBinder internal constructor() : Binder() {
        internal fun connect(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
            onGetSession(controllerInfo)?.takeUnless { it.isReleased }
    }

    companion object {
        const val SERVICE_INTERFACE = "androidx.media3.session.MediaSessionService"
    }
}
