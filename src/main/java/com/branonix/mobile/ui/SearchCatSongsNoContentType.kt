package com.branonix.mobile.ui

// Default content type for track items: none.
object SearchCatSongsNoContentType : (Any?) -> Nothing? { override fun invoke(item: Any?): Nothing? = null }
