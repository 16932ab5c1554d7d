/*
 * Bundles a ref with its info, kind, sort name, recency count and pin flag.
 */
package com.branonix.mobile.ui

/**
 * Not a data class, so equality is by identity; pinned defaults false.
 */
internal class Entry(val ref: String, val info: RefInfo, val kind: String,
                     val sortName: String, val recent: Int, val pinned: Boolean = false)
