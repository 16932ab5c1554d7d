package com.branonix.mobile.data

/** A word with its start and end times. */
class Word(val t: Double, val end: Double, val w: String)
