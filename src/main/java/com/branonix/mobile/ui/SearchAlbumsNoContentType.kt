/*
 * Content type function for album results that always returns null.
 */
package com.branonix.mobile.ui

object SearchAlbumsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
