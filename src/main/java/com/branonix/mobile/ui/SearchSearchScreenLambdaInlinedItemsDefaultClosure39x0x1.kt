package com.branonix.mobile.ui

// Default per-item lambda for the search list: always yields null.
object SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x1 : (Any) -> Any? {
    override fun invoke(p1: Any): Any? = null
}
