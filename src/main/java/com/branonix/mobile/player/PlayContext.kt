package com.branonix.mobile.player

/** What is being played: its kind, display name and optional ref. */
data class PlayContext(val kind: String, val name: String, val ref: String?)
