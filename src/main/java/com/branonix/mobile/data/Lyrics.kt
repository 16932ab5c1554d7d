package com.branonix.mobile.data

/** A loaded lyric set: synced lines and/or plain text. */
class Lyrics(
    val lines: List<LyricLine>,
    val plain: String?,
    val instrumental: Boolean,
    val syncing: Boolean,
    val source: String,
)
