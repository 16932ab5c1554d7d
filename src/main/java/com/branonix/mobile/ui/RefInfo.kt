package com.branonix.mobile.ui

// Metadata for a Ref target.
class RefInfo(val title: String, val sub: String, val art: String?, val key: String, val screen: Screen,
              val round: Boolean = false, val liked: Boolean = false) {
    /** The kind of collection: "artist", "album" or "playlist". */
    val kind: String get() = when (screen) { is Screen.Artist -> "artist"; is Screen.Album -> "album"; else -> "playlist" }
}
