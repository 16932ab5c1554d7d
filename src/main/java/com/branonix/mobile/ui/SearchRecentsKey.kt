/*
 * Maps a list position to the key of that recent search.
 */
package com.branonix.mobile.ui

class SearchRecentsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
