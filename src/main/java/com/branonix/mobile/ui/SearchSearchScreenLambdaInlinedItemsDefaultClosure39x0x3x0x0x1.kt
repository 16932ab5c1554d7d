package com.branonix.mobile.ui

// Default content type for chip items: none.
object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x3x0x0x1 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
