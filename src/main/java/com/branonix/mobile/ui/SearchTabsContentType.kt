/*
 * Maps a position to the content type of that tab string.
 */
package com.branonix.mobile.ui

class SearchTabsContentType(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) : (Int)->Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
