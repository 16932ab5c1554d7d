package com.branonix.mobile.ui

// Default per-item lambda for the search list: always yields null.
object SearchRecentsNoContentType : (Any) -> Any? {
    /**
     * Takes only non-null items, unlike the other no-content-type objects here.
     */
    override fun invoke(item: Any): Any? = null
}
