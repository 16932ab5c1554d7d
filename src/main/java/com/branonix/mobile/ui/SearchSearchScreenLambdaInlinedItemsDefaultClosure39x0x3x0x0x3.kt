package com.branonix.mobile.ui

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x3x0x0x3(
  private val contentType: (String) -> Any?,
  private val items: List<String>,
) : (Int)->Any? { override fun invoke(index: Int): Any? = contentType(items[index]) }
