/*
 * Maps a list position to the content type of that catalog album.
 */
package com.branonix.mobile.ui

class SearchCatAlbumsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
