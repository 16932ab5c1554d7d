/*
 * Gives every track item a null content type, whatever the item is.
 */
package com.branonix.mobile.ui

object SearchTracksNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
