/*
 * Generic version: maps a position to the content type of that recent.
 */
package com.branonix.mobile.ui

class SearchRecentsContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
