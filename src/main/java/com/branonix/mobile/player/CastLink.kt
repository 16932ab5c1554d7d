package com.branonix.mobile.player

import org.json.JSONObject

/**
 * A cast target's transport and live state. The `send` lambda carries one
 * command; `extra` adds the command's fields.
 */
class CastLink(
    val id: String,
    val name: String,
    val track: String?,
    val playing: Boolean,
    val positionMs: () -> Long,
    val durationMs: Long,
    val queue: List<String>,
    val index: Int,
    val context: PlayContext?,
    val send: (cmd: String, extra: JSONObject.() -> Unit) -> Unit,
)
