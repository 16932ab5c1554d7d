package com.branonix.mobile.ui

// Lazy-list key provider: maps a position to key(index, item).
public class ArtistTracksKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The key also receives the position, so keys may depend on it.
     */
    override fun invoke(index: Int): Any? {
        return key(index, items[index])
    }
}
