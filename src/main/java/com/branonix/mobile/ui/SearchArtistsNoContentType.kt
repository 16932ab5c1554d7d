/*
 * Content type function for artist results that always returns null.
 */
package com.branonix.mobile.ui

object SearchArtistsNoContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
