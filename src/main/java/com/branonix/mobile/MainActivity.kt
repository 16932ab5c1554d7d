package com.branonix.mobile

import android.graphics.Color
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.lifecycleScope
import com.branonix.mobile.ui.BranonixRoot
import com.branonix.mobile.ui.BranonixTheme
import kotlinx.coroutines.launch

/** Hardware volume keys step the player's volume through the remote
 *  connection; they are filtered here rather than in Compose. */
class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Dark bar styles with transparent colour keep light bar icons over content drawn under
        // the bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT)
        )
        super.onCreate(savedInstanceState)
        setContent { BranonixTheme { BranonixRoot() } }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // consume the key when the remote volume took the step;
            // otherwise fall through to the default handling
            val control = (application as BranonixApp).remoteVolume
            // step reports whether the remote volume took the press; a false result leaves the key
            // to the system volume.
            if (control.step(keyCode == KeyEvent.KEYCODE_VOLUME_UP)) return true
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val app = application as BranonixApp
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // swallow the release of keys that just stepped the remote volume
            val shown = app.remoteVolume.shown.value
            // Time-based only: any volume release within 1000 ms of the last shown step is
            // consumed. For example, step shown at 5000 ms and release at 5600 ms means it is
            // swallowed.
            if (shown != null && System.currentTimeMillis() - shown.at < 1000) return true
        }
        return super.onKeyUp(keyCode, event)
    }

    // Every foreground: reconnect, refresh state and check for a newer app version.
    override fun onStart() {
        super.onStart()
        val app = application as BranonixApp
        // Unpaired installs skip all three calls. They run in order, and the job is cancelled with
        // the activity's lifecycle.
        if (app.net.isPaired) {
            lifecycleScope.launch {
                app.net.connect()
                app.repo.refreshMe()
                app.updater.check()
            }
        }
    }
}
