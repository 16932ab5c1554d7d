package com.branonix.mobile.ui

object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x17 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
