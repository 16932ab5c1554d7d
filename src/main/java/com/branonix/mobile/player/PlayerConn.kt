package com.branonix.mobile.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.branonix.mobile.data.Store
import com.branonix.mobile.data.Track
import com.branonix.mobile.data.pcUrl
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/** Bridge to the background [PlaybackService]. Holds a MediaController and
 *  publishes a PlayState the UI observes: an Up-Next track queue plus a
 *  separate, browsable playContext. */
class PlayerConn(private val context: Context, private val store: Store) {

    private val _state = MutableStateFlow(PlayState())
    val state: StateFlow<PlayState> = _state
    private var controller: MediaController? = null
    private val pending = mutableListOf<(MediaController) -> Unit>()
    private var playContext: PlayContext? = null
    private var cast: CastLink? = null
    private var castOriginal: List<String>? = null   // unshuffled track-id queue
    private var castShuffle = false

    fun setCast(c: CastLink?) {
        // stop local output when starting to cast
        if (c != null && controller?.isPlaying == true) controller?.pause()
        cast = c; update()
    }
    val casting get() = cast

    // a controller is on its way: a second connect waits for it instead of building another
    private var connecting = false

    fun connect() {
        // Only one build can be in flight. The flag is cleared in the listener whether the build
        // succeeds or fails.
        if (controller != null || connecting) return
        connecting = true
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val future = MediaController.Builder(context, token).buildAsync()
        future.addListener({
            connecting = false
            // A failed build returns here without running or clearing pending. Those blocks wait
            // for a later connect() that succeeds.
            val c = runCatching { future.get() }.getOrNull() ?: return@addListener
            controller = c; c.addListener(object : Player.Listener {
                override fun onEvents(player: Player, events: Player.Events) { update() }
            }); update()
            // Queued blocks run on the main executor after the first state publish, in the order
            // they were added.
            pending.forEach { it(c) }; pending.clear()
        }, ContextCompat.getMainExecutor(context))
    }

    private fun with(block: (MediaController) -> Unit) {
        controller?.let { block(it) } ?: run { pending.add(block); connect() }
    }

    internal fun update() {
        // While casting, state comes only from the CastLink, and no item is marked queued.
        cast?.let { k ->
            val items = k.queue.mapIndexed { i, id -> QItem(id, false, i) }
            _state.value = PlayState(track = k.track, playing = k.playing, shuffle = castShuffle,
                queue = items, index = k.index, upNext = items.drop(k.index + 1), context = k.context,
                castName = k.name)
            return
        }
        val c = controller ?: return
        // the queue; the browsing context is kept separately in `context`.
        val all = (0 until c.mediaItemCount).map { c.getMediaItemAt(it) }
            .mapIndexed { i, mi -> QItem(mi.mediaId, mi.mediaMetadata.extras?.getBoolean("queued") == true, i) }
        // Up Next = the real playback order, not the raw queue (which is unshuffled internally
        // when shuffle is on). Walk the timeline so the shuffled order is shown.
        val upNext = ArrayList<QItem>()
        val tl = c.currentTimeline
        var n = c.currentMediaItemIndex
        // An index below 0 means there is no current item, so Up Next stays empty.
        if (!tl.isEmpty && n >= 0) {
            while (upNext.size < 300) {
                // REPEAT_MODE_OFF is passed whatever the real mode is, so the walk ends at the
                // timeline's end instead of wrapping. The 300 cap also bounds it.
                n = tl.getNextWindowIndex(n, Player.REPEAT_MODE_OFF, c.shuffleModeEnabled)
                if (n == C.INDEX_UNSET) break
                // The window index matches the media item index, so it picks from all.
                upNext.add(all[n])
            }
        }
        _state.value = PlayState(
            track = c.currentMediaItem?.mediaId,
            playing = c.isPlaying || (c.playWhenReady && c.playbackState == Player.STATE_BUFFERING),
            buffering = c.playbackState == Player.STATE_BUFFERING,
            shuffle = c.shuffleModeEnabled,
            repeat = c.repeatMode,
            queue = all,
            index = c.currentMediaItemIndex,
            upNext = upNext,
            opus = c.currentMediaItem?.requestMetadata?.mediaUri?.toString()?.contains("format=opus") == true,
            context = playContext,
        )
    }

    val position: Long get() {
        cast?.let { k -> return k.positionMs() }
        return controller?.currentPosition ?: 0L
    }
    val duration: Long get() {
        cast?.let { k -> return k.durationMs }
        // An unknown duration is not positive and is reported as 0.
        return controller?.duration?.takeIf { it > 0 } ?: 0L
    }

    /**
     * Duration is stored in milliseconds, so 215.4 s becomes 215400. A zero duration or track
     * number is left unset.
     */
    private fun itemOf(t: Track, queued: Boolean = false): MediaItem {
        // update() looks for this "format=opus" query in the request URI to set the opus flag.
        val url = pcUrl("/api/stream/${t.id}") + if (store.dataSaver) "?format=opus" else ""
        val uri = Uri.parse(url)
        return MediaItem.Builder()
            .setMediaId(t.id)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(
                MediaMetadata.Builder()
                    .setTitle(t.title).setArtist(t.artistLine).setAlbumTitle(t.album)
                    .setAlbumArtist(t.albumArtist.takeIf { it.isNotBlank() })
                    .setTrackNumber(t.trackNo.takeIf { it > 0 })
                    .setArtworkUri(t.art?.let { Uri.parse(pcUrl(it)) })
                    .setDurationMs((t.duration * 1000).toLong().takeIf { it > 0 })
                    .setIsPlayable(true).setIsBrowsable(false)
                    .setExtras(Bundle().apply { putBoolean("queued", queued) })
                    .build()
            )
            .build()
    }

    /** Load an actually-playing context: replaces the queue. start picks the
     *  first track, shuffle randomises it. Keeps ctx as the browsing context. */
    fun play(tracks: List<Track>, start: Int = 0, ctx: PlayContext? = null, shuffle: Boolean? = null, startMs: Long = 0, autoplay: Boolean = true) {
        if (tracks.isEmpty()) return
        playContext = ctx
        cast?.let { k ->
            val ids = tracks.map { it.id }
            val firstIndex = if (shuffle == true) tracks.indices.random() else start.coerceIn(tracks.indices)
            if (shuffle != null) castShuffle = shuffle
            // random order with the chosen track first
            val queue = if (castShuffle) {
                val head = ids[firstIndex]; val rest = ids.take(firstIndex) + ids.drop(firstIndex + 1)
                listOf(head) + rest.shuffled()
            } else ids
            // Keeps the unshuffled ids so that turning shuffle off later restores this order.
            castOriginal = if (castShuffle) ids else null
            k.send("load") {
                // A shuffled queue puts the chosen track first, so it plays from index 0.
                put("queue", JSONArray(queue)); put("index", if (castShuffle) 0 else firstIndex)
                put("position", startMs / 1000.0); ctx?.let { put("context", contextJson(it)) }; put("playing", true)
            }
            return
        }
        with { c ->
            shuffle?.let { c.shuffleModeEnabled = it }
            val start = if (shuffle == true) tracks.indices.random() else start.coerceIn(tracks.indices)
            // The local start shadows the parameter. A negative startMs is clamped to 0.
            c.setMediaItems(tracks.map { itemOf(it) }, start, startMs.coerceAtLeast(0))
            c.prepare(); if (autoplay) c.play()
        }
    }

    fun pause() { with { it.pause() } }
    fun resume() { with { if (it.playbackState == Player.STATE_IDLE) it.prepare(); it.play() } }
    /** Set the player volume (0..1). */
    fun setVolume(v: Float) { with { it.volume = v.coerceIn(0f, 1f) } }
    fun toggle() { cast?.let { k -> k.send(if (k.playing) "pause" else "play") {}; return }; with { c ->
        // paused while still loading, too: the UI shows Pause then
        if (c.isPlaying || (c.playWhenReady && c.playbackState == Player.STATE_BUFFERING)) c.pause()
        else { if (c.playbackState == Player.STATE_IDLE) c.prepare(); c.play() }
    } }
    fun next() { cast?.let { k -> k.send("next") {}; return }; with { it.seekToNextMediaItem() } }
    fun previous() { cast?.let { k -> k.send("prev") {}; return }; with { c ->
        if (c.currentPosition > 3000 || !c.hasPreviousMediaItem()) c.seekTo(0) else c.seekToPreviousMediaItem()
    } }
    fun seek(ms: Long) { cast?.let { k -> k.send("seek") { put("position", ms / 1000.0) }; return }; with { it.seekTo(ms) } }
    /**
     * The cast receiver gets the whole queue again, with a new index starting at 0 s.
     */
    fun skipTo(index: Int) { cast?.let { k -> k.send("load") { put("queue", JSONArray(k.queue)); put("index", index); put("position", 0); put("playing", true) }; return }; with { it.seekTo(index, 0); it.play() } }

    fun setShuffle(on: Boolean) {
        cast?.let { k -> castSetShuffle(k, on); return }
        with { it.shuffleModeEnabled = on }
    }

    /** Shuffle while casting: keep everything up to the current track in place and
     *  randomize the rest, and store the unshuffled order so toggling off restores it
     *  with the track in position. */
    private fun castSetShuffle(k: CastLink, on: Boolean) {
        val current = k.track ?: return
        val base = k.queue.ifEmpty { listOf(current) }
        // The ifEmpty above keeps base non-empty, so this range is valid. For queue [a,b,c,d] at
        // index 1, head is [a,b] and only [c,d] are shuffled.
        val idx = k.index.coerceIn(base.indices)
        val newQueue: List<String>; val newIndex: Int
        if (on) {
            castOriginal = base
            val head = base.take(idx + 1); val rest = base.drop(idx + 1)
            newQueue = head + rest.shuffled(); newIndex = idx
        } else {
            // With no stored original order, the current order is kept. A current id that is
            // missing from it gives -1, which becomes index 0.
            val orig = castOriginal ?: base; castOriginal = null
            newQueue = orig; newIndex = orig.indexOf(current).coerceAtLeast(0)
        }
        castShuffle = on
        // Captured before sending, because the load below always asks the receiver to play; the
        // pause sent afterwards restores a paused state.
        val wasPlaying = k.playing
        k.send("load") {
            put("queue", JSONArray(newQueue)); put("index", newIndex)
            put("position", k.positionMs().toDouble() / 1000.0); put("playing", true); k.context?.let { put("context", contextJson(it)) }
        }
        if (!wasPlaying) k.send("pause") {}
        update()
    }

    private fun contextJson(c: PlayContext) = JSONObject().put("kind", c.kind).put("name", c.name).put("ref", refToWire(c.ref))

    /** off → all → one → off */
    fun cycleRepeat() { with { c -> c.repeatMode = when (c.repeatMode) {
        Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
        Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
        else -> Player.REPEAT_MODE_OFF } } }

    /** Add to Up Next, after the current track and its already-queued items. */
    fun addToQueue(tracks: List<Track>) { addItems(tracks, next = false) }
    /** Insert directly after the current track (Play Next). */
    fun playNext(tracks: List<Track>) { addItems(tracks, next = true) }

    private fun addItems(tracks: List<Track>, next: Boolean) = with { c ->
        if (c.mediaItemCount == 0) play(tracks)
        else {
            // For example, with the current track at 2, queued items at 3 and 4, and 6 items, at
            // goes from 3 to 5. Play Next inserts at 3.
            var at = c.currentMediaItemIndex + 1
            // queueing goes after any previously-queued run
            if (!next) while (at < c.mediaItemCount && c.getMediaItemAt(at).mediaMetadata.extras?.getBoolean("queued") == true) at++
            c.addMediaItems(at, tracks.map { itemOf(it, true) })
        }
    }

    /**
     * The playing item is never removed.
     */
    fun removeAt(index: Int) { with { c -> if (index != c.currentMediaItemIndex) c.removeMediaItem(index) } }

    /** Refresh the Data Saver quality of local (non-playing) queue items in place,
     *  so a toggle-while-playing applies from the next track onward. The current
     *  item is left alone to avoid re-buffering the song that's playing. */
    fun dataSaverChanged(byId: Map<String, Track>) { with { c ->
        for (i in 0 until c.mediaItemCount) {
            if (i == c.currentMediaItemIndex) continue
            val mi = c.getMediaItemAt(i)
            // Items whose id is not in byId are left unchanged.
            val t = byId[mi.mediaId] ?: continue
            val queued = mi.mediaMetadata.extras?.getBoolean("queued") == true
            // The queued flag is kept so that later addToQueue calls still skip this run.
            c.replaceMediaItem(i, itemOf(t, queued))
        }
    } }
    fun move(from: Int, to: Int) { with { it.moveMediaItem(from, to) } }
}
