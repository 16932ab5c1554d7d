// Stand-in for androidx.media3.session.MediaSession (Google's Maven isn't reachable here):
// a player published to controllers through its MediaSessionService.
package androidx.media3.session

import android.content.Context
import androidx.media3.common.Player

class MediaSession private constructor(val player: Player) {
    internal var isReleased = false
        private set

    /** Releases the session (not its player, as in media3). */
    fun release() { isReleased = true }

    /** Who asks for the session: the controller's package. */
    class ControllerInfo internal constructor(val packageName: String)

    class Builder(@Suppress("UNUSED_PARAMETER") context: Context, private val player: Player) {
        /**
         * Never checks the session ID; media3 throws IllegalStateException when a session with
         * that ID already exists.
         */
        fun build() = MediaSession(player)
    }
}
