/*
 * Content type function for catalog albums that always returns null.
 */
package com.branonix.mobile.ui

object SearchCatAlbumsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
