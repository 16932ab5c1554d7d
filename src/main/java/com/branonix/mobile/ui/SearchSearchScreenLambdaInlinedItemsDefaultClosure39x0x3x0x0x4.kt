package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x3x0x0x4(
  private val items: List<String>,
  private val chipDelegate: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(it: LazyItemScope, i: Int){
  val x = items[i]
  val on = chipDelegate.value == x
  val onClick = remember(chipDelegate, x) { SearchSearchScreenClosure2x1x4x1x1x1x1x1(x, chipDelegate) }
  Chip(x, on, onClick = onClick)
}}
