package com.branonix.mobile.ui

object SheetsSheetsLambdaInlinedItemsDefaultClosure3x1x0x1x0x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
