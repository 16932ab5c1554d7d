package com.branonix.mobile.ui

object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x13 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
