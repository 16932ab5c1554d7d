/*
 * Album record with read-only fields; tracks holds a count and cover may be null.
 */
package com.branonix.mobile.data

class CatAlbum(
    val key: String, val title: String, val artist: String,
    val cover: String?, val tracks: Int, val year: Int, val explicit: Boolean,
)
