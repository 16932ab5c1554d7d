// Stand-in for androidx.media3.exoplayer.ExoPlayer and its Builder (Google's Maven isn't
// reachable here). The player is the renderer's plain stand-in (StandInPlayer.kt): a real
// playlist, clock and states; it loads each item's stream through the media source factory.
package androidx.media3.exoplayer

import android.content.Context
import androidx.media3.common.Player
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import okhttp3.OkHttpClient

interface ExoPlayer : Player {
    class Builder(@Suppress("UNUSED_PARAMETER") context: Context) {
        private var mediaSourceFactory: MediaSource.Factory? = null
        fun setMediaSourceFactory(factory: MediaSource.Factory) = apply { mediaSourceFactory = factory }
        fun build(): ExoPlayer =
            StandInPlayer(mediaSourceFactory ?: DefaultMediaSourceFactory(OkHttpDataSource.Factory(OkHttpClient())))
    }
}
