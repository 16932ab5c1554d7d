package com.branonix.mobile.ui

// Default content type for a shelf's items: none.
object ComponentsShelfLambdaInlinedItemsDefaultClosure0x0x0x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
