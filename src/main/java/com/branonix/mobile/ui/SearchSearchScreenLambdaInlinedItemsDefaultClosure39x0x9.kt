package com.branonix.mobile.ui

// Default content type for track items: none.
object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x9 : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
