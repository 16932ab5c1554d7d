package com.branonix.mobile.ui

object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x21 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
