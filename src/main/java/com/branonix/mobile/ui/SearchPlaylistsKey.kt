/*
 * Generic key lookup by position; the key function must return non-null.
 */
package com.branonix.mobile.ui

class SearchPlaylistsKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
