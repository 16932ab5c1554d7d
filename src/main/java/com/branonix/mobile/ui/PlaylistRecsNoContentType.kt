package com.branonix.mobile.ui

// Default lazy-list content type: none for every item.
public object PlaylistRecsNoContentType : (Any?) -> Nothing? {
    /**
     * A null content type puts every row in one shared reuse pool.
     */
    override fun invoke(item: Any?): Nothing? = null
}
