// Stand-in for androidx.media3.common.Player (and PlaybackException; Google's Maven isn't
// reachable here): the playlist player interface the app, MediaController and the
// ExoPlayer stand-in share, its state/repeat/event constants, Listener and Events.
package androidx.media3.common

interface Player {
    val isPlaying: Boolean
    var playWhenReady: Boolean
    val playbackState: Int
    val playerError: PlaybackException?
    var shuffleModeEnabled: Boolean
    var repeatMode: Int
    var volume: Float
    val mediaItemCount: Int
    val currentMediaItem: MediaItem?
    val currentMediaItemIndex: Int
    val currentTimeline: Timeline
    val currentPosition: Long
    val duration: Long

    fun play()
    fun pause()
    fun prepare()
    fun release()
    fun getMediaItemAt(index: Int): MediaItem
    fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long)
    fun addMediaItems(index: Int, mediaItems: List<MediaItem>)
    fun removeMediaItem(index: Int)
    fun replaceMediaItem(index: Int, mediaItem: MediaItem)
    fun moveMediaItem(currentIndex: Int, newIndex: Int)
    fun seekTo(positionMs: Long)
    fun seekTo(mediaItemIndex: Int, positionMs: Long)
    fun seekToNextMediaItem()
    fun seekToPreviousMediaItem()
    fun hasPreviousMediaItem(): Boolean
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /**
     * Only onEvents exists here; Media3's Listener also has per-change callbacks such as
     * onIsPlayingChanged and onPlaybackStateChanged.
     */
    interface Listener {
        fun onEvents(player: Player, events: Events) {}
    }

    /** The set of EVENT_* that happened together. */
    class Events(private val flags: Set<Int>) {
        fun contains(event: Int) = event in flags
    }

    companion object {
        const val STATE_IDLE = 1
        const val STATE_BUFFERING = 2
        const val STATE_READY = 3
        const val STATE_ENDED = 4

        const val REPEAT_MODE_OFF = 0
        const val REPEAT_MODE_ONE = 1
        const val REPEAT_MODE_ALL = 2

        const val EVENT_TIMELINE_CHANGED = 0
        const val EVENT_MEDIA_ITEM_TRANSITION = 1
        const val EVENT_PLAYBACK_STATE_CHANGED = 4
        const val EVENT_PLAY_WHEN_READY_CHANGED = 5
        const val EVENT_IS_PLAYING_CHANGED = 7
        const val EVENT_REPEAT_MODE_CHANGED = 8
        const val EVENT_SHUFFLE_MODE_ENABLED_CHANGED = 9
        const val EVENT_PLAYER_ERROR = 10
        const val EVENT_POSITION_DISCONTINUITY = 11
        const val EVENT_VOLUME_CHANGED = 22
    }
}

/**
 * Carries no error code, unlike Media3's PlaybackException, whose constructor also takes one.
 */
class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)
