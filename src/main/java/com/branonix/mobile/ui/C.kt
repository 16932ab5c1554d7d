package com.branonix.mobile.ui

import androidx.compose.ui.graphics.Color

// The shared palette.
object C {
    val Bg = Color(0xFF000000)
    val Base = Color(0xFF121212)
    val Elev = Color(0xFF1F1F1F)
    val Elev2 = Color(0xFF2A2A2A)
    val Text = Color(0xFFFFFFFF)
    val Sub = Color(0xFFB3B3B3)
    val Dim = Color(0xFF7C7C7C)
    val Green = Color(0xFF1ED760)
    val GreenPressed = Color(0xFF1ABC54)
    val Grey = Color(0xFF535353)
}
