package com.branonix.mobile.ui

// Default lazy-list content type: none for every item.
public object PagesArtistPageLambdaInlinedItemsDefaultClosure23x0x0x8x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
