package com.branonix.mobile.ui

object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x25 : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
