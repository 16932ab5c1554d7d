package com.branonix.mobile.ui

object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x5 : (Any?) -> Any? {
    override fun invoke(p: Any?): Any? = null
}
