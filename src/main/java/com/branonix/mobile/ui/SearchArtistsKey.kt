/*
 * Maps a list position to the key of that artist entry.
 */
package com.branonix.mobile.ui

class SearchArtistsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
