package com.branonix.mobile.ui

class SheetsSheetsLambdaInlinedItemsDefaultClosure3x1x0x1x0x3(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
