/*
 * Maps a list index to the key of the item at that index.
 */
package com.branonix.mobile.ui

class SearchTabsKey(
  private val key: (String) -> Any,
  private val items: List<String>,
) : (Int)->Any { override fun invoke(index: Int): Any = key(items[index]) }
