/*
 * Holds fixed Compose color constants in one singleton object, so callers share a single palette.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.graphics.Color

// The shared palette.
object C {
    /**
     * Each value is an ARGB literal; the leading FF alpha byte makes every color fully opaque.
     */
    val bg = Color(0xFF000000)
    val base = Color(0xFF121212)
    val elev = Color(0xFF1F1F1F)
    val elev2 = Color(0xFF2A2A2A)
    val text = Color(0xFFFFFFFF)
    val sub = Color(0xFFB3B3B3)
    val dim = Color(0xFF7C7C7C)
    val green = Color(0xFF1ED760)
    val greenPressed = Color(0xFF1ABC54)
    val grey = Color(0xFF535353)
    val muted = Color(0xFF6A6A6A)
    val red = Color(0xFFF15E6C)
}
