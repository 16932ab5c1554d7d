// Stand-in for androidx.media3.exoplayer.source's MediaSource and DefaultMediaSourceFactory
// (Google's Maven isn't reachable here): a media item's stream, loaded through a DataSource
// and discarded (nothing is decoded).
package androidx.media3.exoplayer.source

import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.IOException

interface MediaSource {
    val mediaItem: MediaItem

    /** Stand-in's loading step (blocking): opens the stream, calls [onOpened], then reads
     *  it to the end while [keepGoing]. Throws IOException when the stream can't be opened. */
    fun load(onOpened: () -> Unit, keepGoing: () -> Boolean)

    fun interface Factory {
        fun createMediaSource(mediaItem: MediaItem): MediaSource
    }
}

class DefaultMediaSourceFactory(private val dataSourceFactory: DataSource.Factory) : MediaSource.Factory {
    override fun createMediaSource(mediaItem: MediaItem): MediaSource = object : MediaSource {
        override val mediaItem = mediaItem

        override fun load(onOpened: () -> Unit, keepGoing: () -> Boolean) {
            val uri = mediaItem.localConfiguration?.uri ?: mediaItem.requestMetadata.mediaUri
                ?: throw IOException("no URI for ${mediaItem.mediaId}")
            val source = dataSourceFactory.createDataSource()
            try {
                source.open(DataSpec(uri))
                onOpened()
                val buf = ByteArray(16 shl 10)
                while (keepGoing() && source.read(buf, 0, buf.size) != C.RESULT_END_OF_INPUT) Unit
            } finally { source.close() }
        }
    }
}
