package com.branonix.mobile.ui

// Lazy-list content type provider: maps a position to contentType(item).
public class ArtistCatSongsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * The index must lie within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
