package com.branonix.mobile.data

/** One song of an album, flagged with whether the library already holds it. */
class AlbumSong(val key: String, val title: String, val artist: String,
                val trackNo: Int, val duration: Int, val explicit: Boolean,
                val have: Boolean)
