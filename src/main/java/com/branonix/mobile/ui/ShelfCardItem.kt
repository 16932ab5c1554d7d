package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Draws the card for the item at the given position.
class ShelfCardItem(
    private val items: List<Any>,
    private val card: @Composable (Any) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    /**
     * The index must be within items. The card gets only the item, not the LazyItemScope.
     */
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) = card(items[index])
}
