package com.branonix.mobile.ui

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x15(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
