// Stand-in for androidx.media3.common.C (Google's Maven isn't reachable here): the constants
// the app and the other media3 stand-ins use.
package androidx.media3.common

object C {
    const val INDEX_UNSET = -1
    const val TIME_UNSET = Long.MIN_VALUE + 1
    const val LENGTH_UNSET = -1L
    const val RESULT_END_OF_INPUT = -1
}
