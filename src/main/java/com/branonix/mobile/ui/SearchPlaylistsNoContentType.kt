/*
 * Content type function for playlists that returns null for any item.
 */
package com.branonix.mobile.ui

object SearchPlaylistsNoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
