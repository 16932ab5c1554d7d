// Stand-in for androidx.media3.exoplayer's player implementation (Google's Maven isn't reachable
// here): a real playlist, current index, shuffle order, repeat modes, volume and a wall-clock
// position that auto-advances at each item's MediaMetadata.durationMs. Each current item's
// stream is opened and read (bytes discarded) on a background thread: STATE_BUFFERING until it
// answers, then STATE_READY; a failed open is STATE_IDLE with playerError. Nothing is decoded.
// All state lives on the main looper; listeners get onEvents there.
package androidx.media3.exoplayer

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Player.Companion as P
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.source.MediaSource
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.random.Random

/**
 * Nothing here outputs audio, so volume is only stored and reported, unlike ExoPlayer, which
 * renders the stream it plays.
 */
internal class StandInPlayer(private val sources: MediaSource.Factory) : ExoPlayer {
    private val main = Handler(Looper.getMainLooper())
    private val items = ArrayList<MediaItem>()
    private var order = IntArray(0)          // window indices in shuffled play order
    private var index = 0
    private var state = P.STATE_IDLE
    private var error: PlaybackException? = null
    private var pwr = false
    private var shuffle = false
    private var repeat = P.REPEAT_MODE_OFF
    private var vol = 1f
    private var posMs = 0L                   // position at clockAt
    private var clockAt = now()
    @Volatile private var loadGen = 0
    @Volatile private var released = false
    @Volatile private var ticking = false
    private val tickQueued = AtomicBoolean(false)
    private val listeners = CopyOnWriteArrayList<Player.Listener>()
    private val pendingEvents = HashSet<Int>()
    private var flushQueued = false
    private val loader = Executors.newCachedThreadPool { Thread(it, "media3-loader").apply { isDaemon = true } }
    /**
     * An item's end is only noticed on a 200 ms tick, so the next item can start up to that much
     * late, unlike ExoPlayer's seamless transitions.
     */
    private val clock = Executors.newSingleThreadScheduledExecutor { Thread(it, "media3-clock").apply { isDaemon = true } }

    init {
        // wall-clock ticks, handled on the main looper (auto-advance at the item's end)
        clock.scheduleAtFixedRate({
            if (ticking && tickQueued.compareAndSet(false, true)) main.post { tickQueued.set(false); tick() }
        }, TICK_MS, TICK_MS, TimeUnit.MILLISECONDS)
    }

    private fun now() = System.nanoTime() / 1_000_000

    override val isPlaying get() = pwr && state == P.STATE_READY
    override val playbackState get() = state
    override val playerError get() = error
    override var playWhenReady: Boolean
        get() = pwr
        set(v) { if (v != pwr) change(P.EVENT_PLAY_WHEN_READY_CHANGED) { pwr = v } }
    override var shuffleModeEnabled: Boolean
        get() = shuffle
        set(v) { if (v != shuffle) change(P.EVENT_SHUFFLE_MODE_ENABLED_CHANGED) { shuffle = v; if (v) reshuffle() } }
    override var repeatMode: Int
        get() = repeat
        set(v) { if (v != repeat) change(P.EVENT_REPEAT_MODE_CHANGED) { repeat = v } }
    override var volume: Float
        get() = vol
        set(v) { val c = v.coerceIn(0f, 1f); if (c != vol) change(P.EVENT_VOLUME_CHANGED) { vol = c } }
    override val mediaItemCount get() = items.size
    override val currentMediaItem get() = items.getOrNull(index)
    override val currentMediaItemIndex get() = index
    override val currentTimeline get() = Timeline(order.copyOf())
    /**
     * Duration comes from the item's MediaMetadata.durationMs, not from the stream as in
     * ExoPlayer. An item without a positive durationMs gives C.TIME_UNSET, so tick() never ends it
     * and its position keeps growing.
     */
    override val duration: Long get() = currentMediaItem?.mediaMetadata?.durationMs?.takeIf { it > 0 } ?: C.TIME_UNSET
    override val currentPosition: Long get() {
        // Position is wall-clock time since the last change while isPlaying, not a decoded
        // position: posMs 10000 plus 3000 ms of playing gives 13000, capped at the duration.
        val p = posMs + if (isPlaying) now() - clockAt else 0
        return duration.let { if (it > 0) minOf(p, it) else p }
    }

    override fun play() { playWhenReady = true }
    override fun pause() { playWhenReady = false }
    override fun prepare() { if (state == P.STATE_IDLE) change(P.EVENT_PLAYBACK_STATE_CHANGED) { load() } }
    override fun release() {
        released = true; loadGen++; ticking = false
        clock.shutdownNow(); loader.shutdownNow(); listeners.clear(); state = P.STATE_IDLE
    }
    override fun getMediaItemAt(index: Int) = items[index]

    override fun setMediaItems(mediaItems: List<MediaItem>, startIndex: Int, startPositionMs: Long) =
        change(P.EVENT_TIMELINE_CHANGED, P.EVENT_MEDIA_ITEM_TRANSITION, P.EVENT_POSITION_DISCONTINUITY) {
            items.clear(); items.addAll(mediaItems)
            index = if (items.isEmpty()) 0 else startIndex.coerceIn(items.indices)
            posMs = startPositionMs.coerceAtLeast(0)
            reshuffle()
            if (state != P.STATE_IDLE) load()
        }

    override fun addMediaItems(index: Int, mediaItems: List<MediaItem>) {
        if (mediaItems.isEmpty()) return
        val at = index.coerceIn(0, items.size)
        change(P.EVENT_TIMELINE_CHANGED) {
            val wasEmpty = items.isEmpty()
            items.addAll(at, mediaItems)
            if (wasEmpty) {
                this.index = 0; posMs = 0; reshuffle(); pendingEvents += P.EVENT_MEDIA_ITEM_TRANSITION
                if (state != P.STATE_IDLE) load()
                return@change
            }
            if (this.index >= at) this.index += mediaItems.size
            val o = order.map { if (it >= at) it + mediaItems.size else it }.toMutableList()
            // new items go at random places after the current one in play order
            val cur = o.indexOf(this.index)
            mediaItems.indices.forEach { o.add(Random.nextInt(cur + 1, o.size + 1), at + it) }
            order = o.toIntArray()
        }
    }

    override fun removeMediaItem(index: Int) {
        if (index !in items.indices) return
        change(P.EVENT_TIMELINE_CHANGED) {
            items.removeAt(index)
            order = order.filter { it != index }.map { if (it > index) it - 1 else it }.toIntArray()
            if (index < this.index) this.index--
            else if (index == this.index) {
                pendingEvents += P.EVENT_MEDIA_ITEM_TRANSITION
                this.index = this.index.coerceAtMost(maxOf(items.size - 1, 0)); posMs = 0
                if (state != P.STATE_IDLE) load()
            }
        }
    }

    override fun replaceMediaItem(index: Int, mediaItem: MediaItem) {
        if (index !in items.indices) return
        change(P.EVENT_TIMELINE_CHANGED) {
            val old = items.set(index, mediaItem)
            if (index == this.index && uriOf(old) != uriOf(mediaItem) && state != P.STATE_IDLE) load()
        }
    }

    override fun moveMediaItem(currentIndex: Int, newIndex: Int) {
        if (currentIndex !in items.indices) return
        val to = newIndex.coerceIn(items.indices)
        if (to == currentIndex) return
        change(P.EVENT_TIMELINE_CHANGED) {
            val perm = items.indices.toMutableList().apply { add(to, removeAt(currentIndex)) }  // perm[new] = old
            val newOf = IntArray(perm.size).also { a -> perm.forEachIndexed { n, o -> a[o] = n } }
            items.add(to, items.removeAt(currentIndex))
            order = order.map { newOf[it] }.toIntArray()
            index = newOf[index]
        }
    }

    override fun seekTo(positionMs: Long) = seekTo(index, positionMs)
    override fun seekTo(mediaItemIndex: Int, positionMs: Long) {
        if (mediaItemIndex !in items.indices) return
        change(P.EVENT_POSITION_DISCONTINUITY) {
            val moved = mediaItemIndex != index
            index = mediaItemIndex; posMs = positionMs.coerceAtLeast(0)
            if (moved) pendingEvents += P.EVENT_MEDIA_ITEM_TRANSITION
            if (state != P.STATE_IDLE && (moved || state == P.STATE_ENDED)) load()
        }
    }

    // a user's next/previous treats repeat-one as off
    private fun userRepeat() = if (repeat == P.REPEAT_MODE_ONE) P.REPEAT_MODE_OFF else repeat
    private fun nextIndex() = currentTimeline.getNextWindowIndex(index, userRepeat(), shuffle)
    private fun previousIndex() = currentTimeline.getPreviousWindowIndex(index, userRepeat(), shuffle)
    override fun seekToNextMediaItem() { nextIndex().takeIf { it != C.INDEX_UNSET }?.let { seekTo(it, 0) } }
    override fun seekToPreviousMediaItem() { previousIndex().takeIf { it != C.INDEX_UNSET }?.let { seekTo(it, 0) } }
    override fun hasPreviousMediaItem() = items.isNotEmpty() && previousIndex() != C.INDEX_UNSET

    override fun addListener(listener: Player.Listener) { listeners.addIfAbsent(listener) }
    override fun removeListener(listener: Player.Listener) { listeners.remove(listener) }

    /** The item's end reached while playing: next per repeat/shuffle, or STATE_ENDED. */
    private fun tick() {
        val d = duration
        if (!isPlaying || d <= 0 || currentPosition < d) return
        val next = currentTimeline.getNextWindowIndex(index, repeat, shuffle)
        when (next) {
            C.INDEX_UNSET -> change(P.EVENT_PLAYBACK_STATE_CHANGED) { posMs = d; state = P.STATE_ENDED }
            index -> change(P.EVENT_POSITION_DISCONTINUITY, P.EVENT_MEDIA_ITEM_TRANSITION) { posMs = 0 }
            else -> change(P.EVENT_POSITION_DISCONTINUITY, P.EVENT_MEDIA_ITEM_TRANSITION) { index = next; posMs = 0; load() }
        }
    }

    /** A fresh random play order with the current item first. */
    private fun reshuffle() {
        order = if (items.isEmpty()) IntArray(0)
        else (listOf(index) + items.indices.filter { it != index }.shuffled()).toIntArray()
    }

    private fun uriOf(item: MediaItem) = item.localConfiguration?.uri ?: item.requestMetadata.mediaUri

    /** Opens the current item's stream: STATE_BUFFERING now, READY or IDLE when it answers. */
    private fun load() {
        val gen = ++loadGen
        error = null
        pendingEvents += P.EVENT_PLAYBACK_STATE_CHANGED
        val item = items.getOrNull(index) ?: run { state = P.STATE_ENDED; return }
        state = P.STATE_BUFFERING
        val source = sources.createMediaSource(item)
        loader.execute {
            var opened = false
            val failure = try {
                source.load({ opened = true; main.post { loaded(gen, null) } }, { gen == loadGen && !released }); null
            } catch (e: Exception) { e }
            if (!opened) main.post { loaded(gen, failure ?: IllegalStateException("not opened")) }
        }
    }

    private fun loaded(gen: Int, failure: Exception?) {
        if (gen != loadGen || released || state != P.STATE_BUFFERING) return
        change(P.EVENT_PLAYBACK_STATE_CHANGED) {
            if (failure == null) state = P.STATE_READY
            else {
                Log.w("media3", "can't open ${currentMediaItem?.mediaId}: $failure")
                state = P.STATE_IDLE; error = PlaybackException(failure.message, failure)
                pendingEvents += P.EVENT_PLAYER_ERROR
            }
        }
    }

    /** Runs a state change with the clock folded in, then queues the events for the listeners. */
    private inline fun change(vararg events: Int, block: () -> Unit) {
        if (released) return
        val wasPlaying = isPlaying
        posMs = currentPosition; clockAt = now()
        block()
        clockAt = now()
        if (isPlaying != wasPlaying) pendingEvents += P.EVENT_IS_PLAYING_CHANGED
        events.forEach { pendingEvents += it }
        ticking = isPlaying
        if (pendingEvents.isNotEmpty() && !flushQueued) { flushQueued = true; main.post { flush() } }
    }

    private fun flush() {
        flushQueued = false
        if (pendingEvents.isEmpty()) return
        val events = Player.Events(pendingEvents.toSet()); pendingEvents.clear()
        listeners.forEach { it.onEvents(this, events) }
    }

    private companion object { const val TICK_MS = 200L }
}
