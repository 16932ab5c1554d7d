// Stand-in for androidx.media3.common.MediaMetadata (Google's Maven isn't reachable here):
// the display fields the app sets, its duration (which the player stand-in plays for) and extras.
package androidx.media3.common

import android.net.Uri
import android.os.Bundle

/**
 * equals is not overridden, so two metadata built alike are unequal, unlike Media3's
 * MediaMetadata, which compares its fields.
 */
class MediaMetadata private constructor(b: Builder) {
    val title = b.title
    val artist = b.artist
    val albumTitle = b.albumTitle
    val albumArtist = b.albumArtist
    val trackNumber = b.trackNumber
    val artworkUri = b.artworkUri
    val durationMs = b.durationMs
    val isPlayable = b.isPlayable
    val isBrowsable = b.isBrowsable
    val extras = b.extras

    class Builder {
        internal var title: CharSequence? = null
        internal var artist: CharSequence? = null
        internal var albumTitle: CharSequence? = null
        internal var albumArtist: CharSequence? = null
        internal var trackNumber: Int? = null
        internal var artworkUri: Uri? = null
        internal var durationMs: Long? = null
        internal var isPlayable: Boolean? = null
        internal var isBrowsable: Boolean? = null
        internal var extras: Bundle? = null
        fun setTitle(v: CharSequence?) = apply { title = v }
        fun setArtist(v: CharSequence?) = apply { artist = v }
        fun setAlbumTitle(v: CharSequence?) = apply { albumTitle = v }
        fun setAlbumArtist(v: CharSequence?) = apply { albumArtist = v }
        fun setTrackNumber(v: Int?) = apply { trackNumber = v }
        fun setArtworkUri(v: Uri?) = apply { artworkUri = v }
        fun setDurationMs(v: Long?) = apply { durationMs = v }
        fun setIsPlayable(v: Boolean?) = apply { isPlayable = v }
        fun setIsBrowsable(v: Boolean?) = apply { isBrowsable = v }
        fun setExtras(v: Bundle?) = apply { extras = v }
        fun build() = MediaMetadata(this)
    }

    companion object { @JvmField val EMPTY = Builder().build() }
}
