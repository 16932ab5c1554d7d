package com.branonix.mobile.ui

// Lazy-list key provider: maps a position to key(item).
public class ArtistCatSongsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Keys must be unique across items, as lazy lists require.
     */
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
