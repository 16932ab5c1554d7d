package com.branonix.mobile.ui

// Default content type for chip items: none.
object SearchTabsNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
