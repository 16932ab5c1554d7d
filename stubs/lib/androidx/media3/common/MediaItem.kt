// Stand-in for androidx.media3.common.MediaItem (Google's Maven isn't reachable here):
// an id, the URI to play, request metadata and display metadata, built through Builder.
package androidx.media3.common

import android.net.Uri

/**
 * equals is not overridden, so two items built alike are unequal, unlike Media3's MediaItem, which
 * compares its fields.
 */
class MediaItem private constructor(
    val mediaId: String,
    val localConfiguration: LocalConfiguration?,
    val mediaMetadata: MediaMetadata,
    val requestMetadata: RequestMetadata,
) {
    class LocalConfiguration internal constructor(val uri: Uri)

    class RequestMetadata private constructor(val mediaUri: Uri?) {
        class Builder {
            private var mediaUri: Uri? = null
            fun setMediaUri(uri: Uri?) = apply { mediaUri = uri }
            fun build() = RequestMetadata(mediaUri)
        }
        companion object { @JvmField val EMPTY = Builder().build() }
    }

    class Builder {
        private var mediaId = ""
        private var uri: Uri? = null
        private var mediaMetadata = MediaMetadata.EMPTY
        private var requestMetadata = RequestMetadata.EMPTY
        fun setMediaId(id: String) = apply { mediaId = id }
        fun setUri(uri: Uri?) = apply { this.uri = uri }
        fun setMediaMetadata(m: MediaMetadata) = apply { mediaMetadata = m }
        fun setRequestMetadata(m: RequestMetadata) = apply { requestMetadata = m }
        fun build() = MediaItem(mediaId, uri?.let { LocalConfiguration(it) }, mediaMetadata, requestMetadata)
    }
}
