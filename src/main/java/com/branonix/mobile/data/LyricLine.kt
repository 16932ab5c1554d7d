package com.branonix.mobile.data

/** A synced lyric line: start time, end time, text and its words. */
data class LyricLine(
    val t: Double,
    val end: Double,
    val text: String,
    val words: List<Word>,
)
