package com.branonix.mobile.ui

class SheetsSheetsLambdaInlinedItemsDefaultClosure3x1x0x1x0x2(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
