package com.branonix.mobile.ui

// Maps an item position to the content type of the item at that position.
class ShelfCardContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * items must be the same list whose size was given to the lazy list.
     */
    override fun invoke(position: Int): Any? = contentType(items[position])
}
