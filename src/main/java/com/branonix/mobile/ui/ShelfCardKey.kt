package com.branonix.mobile.ui

// Maps an item position to the key of the item at that position.
class ShelfCardKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    /**
     * Keys must be unique across the shelf, as the lazy list requires.
     */
    override fun invoke(position: Int): Any = key(items[position])
}
