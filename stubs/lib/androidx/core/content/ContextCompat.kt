// Stand-in for androidx.core's ContextCompat (Google's Maven isn't reachable here).
package androidx.core.content

import android.content.Context
import java.util.concurrent.Executor

object ContextCompat {
    /**
     * Always calls Context.getMainExecutor, which needs API 28; androidx falls back to a
     * main-looper Handler below that.
     */
    fun getMainExecutor(context: Context): Executor = context.mainExecutor
}
