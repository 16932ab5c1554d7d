// Stand-in for androidx.activity.compose (Google's Maven isn't reachable here): setContent hands the
// content, wrapped in LocalContext and an Android-style LocalUriHandler, to the phone's screen;
// BackHandler takes the activity's Back while enabled.
package androidx.activity.compose

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler

fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    val activity = this
    val uriHandler = object : UriHandler {
        override fun openUri(uri: String) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
        }
    }
    this.content = {
        CompositionLocalProvider(LocalContext provides activity, LocalUriHandler provides uriHandler, content = content)
    }
}

@Composable
fun BackHandler(enabled: Boolean = true, onBack: () -> Unit) {
    val activity = LocalContext.current as ComponentActivity
    val callback = remember { ComponentActivity.BackCallback(enabled, onBack) }
    SideEffect {
        callback.enabled = enabled
        callback.onBack = onBack
    }
    DisposableEffect(activity) {
        activity.backCallbacks.add(callback)
        onDispose { activity.backCallbacks.remove(callback) }
    }
}
