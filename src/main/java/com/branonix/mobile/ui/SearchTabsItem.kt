/*
 * Draws one chip of a tab row by index: the chip is on when the shared chip state equals its
 * label, and its click action is remembered per state and label.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

class SearchTabsItem(
  private val items: List<String>,
  private val chip: MutableState<String>,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(it: LazyItemScope, i: Int){
  val x = items[i]
  val on = chip.value == x
  val onClick = remember(chip, x) { SearchSelectTabAction(x, chip) }
  Chip(x, on, onClick = onClick)
}}
