package com.branonix.mobile.data

import java.net.URLEncoder
import org.json.JSONObject

/** One track, identified by the server's diskId. */
data class Track(
  val id: String,
  val title: String,
  val artist: String,
  val albumArtist: String,   // may be "" when the tag is absent
  val album: String,
  val trackNo: Int,
  val discNo: Int,
  val year: Int,
  val genre: String,
  val duration: Double,
  val art: String?,          // cover URL, null when there is none
  val mtime: Long,
  /** The full credit list; when the JSON has none it's derived from [artist]. */
  val artistList: List<String> = listOf(artist),
) {
  /** The album this track belongs to. */
  val albumKey: String get() = albumKeyOf(albumArtist.ifBlank { artist }, album)
  /** Every artist on this track. */
  val artists: List<String> get() = if (artistList.isNotEmpty()) artistList else splitArtists(artist)
  val artistLine: String get() = artists.joinToString(", ")

  companion object {
    // Throws JSONException when diskId is missing; every other field falls back to a default.
    // Blank entries in the artists array are dropped, and if none remain the artist string is
    // split instead.
    fun from(o: JSONObject): Track {
      val track = Track(
        id = o.getString("diskId"),
        title = o.optString("title").ifBlank { "Unknown" },
        artist = o.optString("artist").ifBlank { "Unknown Artist" },
        albumArtist = o.optString("albumArtist"),
        album = o.optString("album").ifBlank { "Unknown Album" },
        trackNo = o.optInt("trackNo"),
        discNo = o.optInt("discNo"),
        year = o.optInt("year"),
        genre = o.optString("genre"),
        duration = o.optDouble("duration", 0.0).let { if (it.isNaN()) 0.0 else it },
        art = o.optString("art").let { if (it.isBlank() || it == "null") null else it },
        mtime = o.optLong("mtime"),
        artistList = o.optJSONArray("artists")?.let { arr ->
          (0 until arr.length()).map { arr.getString(it) }.filter { it.isNotBlank() }.ifEmpty { null }
        } ?: splitArtists(o.optString("artist").ifBlank { "Unknown Artist" }),
      )
      // No art from the server: fall back to the online cover lookup.
      if (track.art != null) return track
      // Uses the same artist choice as albumKey. A placeholder artist or album gives no lookup, so
      // art stays null.
      val online = onlineCover(track.albumArtist.ifBlank { track.artist }, track.album) ?: return track
      return track.copy(art = online)
    }

    /** Server path for an online cover lookup; null when the artist or album is unknown. */
    private fun onlineCover(artist: String, album: String) =
      if (artist != "Unknown Artist" && album != "Unknown Album")
        "/api/album-art?artist=" + enc(artist) + "&album=" + enc(album)
      else null

    // Form encoding: a space becomes "+" and "&" becomes "%26", so each value stays one query
    // parameter.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")
  }
}
