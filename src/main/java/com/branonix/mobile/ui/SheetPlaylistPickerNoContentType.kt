/*
 * Gives every playlist picker item a null content type.
 */
package com.branonix.mobile.ui

object SheetPlaylistPickerNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
