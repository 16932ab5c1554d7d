// Stand-in for androidx.activity's enableEdgeToEdge and SystemBarStyle (Google's Maven isn't reachable here).
package androidx.activity

import android.graphics.Color

/** A system bar's look: the scrim colour drawn behind it. */
class SystemBarStyle private constructor(val scrim: Int) {
    companion object {
        fun dark(scrim: Int) = SystemBarStyle(scrim)
    }
}

/** Draws the app behind the system bars, which take the styles' scrims. */
@Suppress("DEPRECATION")
fun ComponentActivity.enableEdgeToEdge(
    statusBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
    navigationBarStyle: SystemBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
) {
    window.setDecorFitsSystemWindows(false)
    window.statusBarColor = statusBarStyle.scrim
    window.navigationBarColor = navigationBarStyle.scrim
}
