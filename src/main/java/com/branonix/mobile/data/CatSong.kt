/*
 * Song record that keeps its raw JSONObject alongside the parsed fields; libId defaults to null.
 */
package com.branonix.mobile.data

import org.json.JSONObject

class CatSong(
    val key: String, val title: String, val artist: String, val album: String,
    val cover: String?, val duration: Int, val explicit: Boolean,
    val json: JSONObject,
    val libId: String? = null,
)
