package com.branonix.mobile.ui

// Default content type for a shelf's items: none.
object ShelfCardNoContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one content type for reuse.
     */
    override fun invoke(item: Any?): Nothing? = null
}
