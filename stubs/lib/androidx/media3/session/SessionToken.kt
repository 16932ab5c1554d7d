// Stand-in for androidx.media3.session.SessionToken (Google's Maven isn't reachable here):
// names the MediaSessionService a MediaController binds to.
package androidx.media3.session

import android.content.ComponentName
import android.content.Context

class SessionToken(context: Context, serviceComponent: ComponentName) {
    internal val component = serviceComponent
    internal val callerPackage: String = context.packageName
}
