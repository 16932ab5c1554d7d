package com.branonix.mobile.ui

// Lazy-list content type provider: reads the item and reports no content type.
public class ArtistTracksNoContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Reading the item still throws on an out-of-range index before null is returned.
     */
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
