package com.branonix.mobile.data

import java.net.URLEncoder
import org.json.JSONObject

/** Asks the PC for a track's lyrics: synced LRC lines with their word times, plain text,
 *  instrumental, or still being timed on the PC. Null when the PC can't be asked. */
internal suspend fun loadLyrics(t: Track, repo: Repo): Lyrics? {
    val o = runCatching { JSONObject(repo.net.get("/api/lyrics?id=" + URLEncoder.encode(t.id, "UTF-8"))) }
        .getOrNull() ?: return null
    fun text(name: String) = o.optString(name).takeIf { it.isNotBlank() && it != "null" }
    return Lyrics(
        lines = text("synced")?.let { repo.withWordTimes(repo.parseLrc(it)) } ?: emptyList(),
        plain = text("plain"),
        instrumental = o.optBoolean("instrumental"),
        syncing = o.optBoolean("syncing"),
        source = text("source").orEmpty(),
    )
}
