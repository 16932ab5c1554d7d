package com.branonix.mobile.ui

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x3x0x0x2(
  private val key: (String) -> Any,
  private val items: List<String>,
) : (Int)->Any { override fun invoke(index: Int): Any = key(items[index]) }
