package com.branonix.mobile.data

/** One album transfer: song counts and whether work is still running. */
data class AlbumProgress(val key: String, val title: String, val total: Int,
                         val done: Int, val failed: Int, val busy: Boolean)
