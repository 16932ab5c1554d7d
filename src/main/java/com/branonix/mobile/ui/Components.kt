/*
 * Shared Compose pieces for the music screens: cover art with a placeholder, track rows, icon,
 * play and like buttons, chips, horizontal shelves, cards and time formatting. TrackRow wraps its
 * row in the private SwipeRow, so a horizontal drag adds the track to the queue or to a playlist,
 * while taps and long-presses reach the inner combinedClickable. rememberListPlay picks whether
 * this phone's player or a remote device's reported state describes the current list.
 * ListPlay.play and the toggle extension then send commands to that same side, either app.player
 * or app.connect.
 */
package com.branonix.mobile.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.player.Device
import com.branonix.mobile.player.PlayContext
import com.branonix.mobile.data.Track
import com.branonix.mobile.data.pcUrl
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/** Cover art, or a key-tinted gradient placeholder with a note icon. */
@Composable fun Cover(
    art: String?,
    size: Dp?,
    modifier: Modifier = Modifier,
    shape: androidx.compose.ui.graphics.Shape = RoundedCornerShape(4.dp),
    /** Seed for the placeholder tint, see [colorFromKey]. */
    key: String = "",
    contentDescription: String? = null,
) {
    // A null size leaves sizing to the caller's modifier; the clip comes after the size so both
    // branches below share the same shape.
    val base = (if (size != null) modifier.size(size) else modifier).clip(shape)
    // With no art, the gradient starts at colorFromKey(key), so rows sharing a key share a
    // placeholder tint.
    if (art == null) Box(
        base.background(Brush.linearGradient(listOf(colorFromKey(key), C.elev2))),
        contentAlignment = Alignment.Center,
    ) {
        // The note glyph fills 40% of the box in each dimension.
        Icon(Icons.Rounded.MusicNote, null, Modifier.fillMaxSize(0.4f), tint = C.sub)
    } else SubcomposeAsyncImage(
        model = pcUrl(art),
        contentDescription = contentDescription,
        modifier = base.background(C.elev2),
        // A failed load leaves the background showing.
        error = {},
        contentScale = ContentScale.Crop,
    )
}

/** The one place that answers "what list is playing?" — local when this
 *  phone drives, the target's reported list when another device does. */
@Composable fun rememberListPlay(): ListPlay {
    val app = LocalApp.current
    val l = app.player.state.collectAsState().value
    val devices = app.connect.devices.collectAsState().value
    // A remote device is considered only when nothing is current locally, or the local player is
    // paused and not casting; while the phone plays, its own state wins.
    val dev = if (l.current == null || !l.playing && l.castName == null)
        // takeIf drops a device that reports no track, which makes the result fall back to the
        // local state.
        app.connect.active(devices, l.playing)?.takeIf { it.state?.track != null } else null
    // When dev or its state is null, the local player's track, context ref and playing flag are
    // used, with remote null.
    return dev?.state?.let { ListPlay(it.track, it.contextRef, it.playing, dev, app) } ?: ListPlay(
        l.current, l.context?.ref, l.playing, null, app
    )
}

/** What list is playing and where: the current track, the list's ref, whether it plays, and the
 *  other device driving it (null: this phone). */
class ListPlay(val current: String?, val ref: String?, val playing: Boolean, val remote: Device?, private val app: BranonixApp) {
    /**
     * Alias of ref that play() compares against.
     */
    val source: String? get() = ref

    /** Plays a list here from its start, or toggles it when it is the list already playing. */
    fun play(trackIds: List<String>, ref: String) {
        // Asking to play the list that is already current pauses or resumes it instead of
        // restarting; toggle uses this ListPlay's remote, so a remote list is toggled on that
        // device.
        if (ref == source && current != null) return toggle(app)
        // Nothing happens until the library has loaded.
        val lib = app.repo.library.value ?: return
        // Ids missing from the library are skipped, and playback starts at index 0 of the tracks
        // that remain.
        val tracks = trackIds.mapNotNull { lib.byId[it] }
        // A PlayContext is attached only when refInfo resolves the ref; otherwise the context is
        // null.
        app.player.play(tracks, 0, refInfo(ref, lib, app.repo.me.value)?.let { PlayContext(it.kind, it.title, ref) })
    }
}

/** Toggle whichever device is driving. */
fun ListPlay.toggle(app: BranonixApp) {
    val device = remote
    // The command follows the remote's reported playing flag: "pause" when it plays, "play"
    // otherwise.
    if (device != null) app.connect.send(device.id, if (playing) "pause" else "play")
    else app.player.toggle()
}

/** Animated 3-bar equalizer drawn in [C.green]. */
@Composable fun PlayingBars(playing: Boolean, modifier: Modifier = Modifier) {
    val t = rememberInfiniteTransition(label = "bars")
    // Each bar has its own tween length in milliseconds and reverses at each end, so the three
    // bars swing between 25% and 100% height out of step.
    val heights = listOf(420, 560, 380).map {
        t.animateFloat(0.25f, 1f, infiniteRepeatable(tween(it), RepeatMode.Reverse), label = "b")
    }
    Canvas(modifier.size(14.dp)) {
        // The width is split into five equal units for bar, gap, bar, gap, bar; on the 14dp canvas
        // each bar is 2.8dp wide, at x = 0, 5.6 and 11.2dp.
        val bw = size.width / 5f
        heights.forEachIndexed { i, h ->
            val v = size.height * (if (playing) h.value else 0.3f)
            // The top edge sits at height minus v, so bars grow upward from the bottom.
            drawRect(C.green, Offset(i * 2 * bw, size.height - v), Size(bw, v))
        }
    }
}

/** Track row; a long-press or the ⋮ button opens the same menu. */
@Composable fun TrackRow(
    t: Track, current: Boolean, playing: Boolean,
    onClick: () -> Unit, onMore: () -> Unit, onQueue: () -> Unit,
    showArt: Boolean = true, number: Int? = null, liked: Boolean = false,
    onPlaylist: () -> Unit = rememberAddToPlaylist(t),
) {
    val hap = androidx.compose.ui.platform.LocalHapticFeedback.current
    // Swipe right = add to queue; swipe left = add to a playlist.
    SwipeRow(onRight = onQueue, onLeft = onPlaylist) {
    Row(
        Modifier.fillMaxWidth()
            .combinedClickable(onLongClick = { hap.performHapticFeedback(HapticFeedbackType.LongPress); onMore() }, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The leading slot holds the cover when showArt is set, otherwise a 28dp number column
        // where the current track shows bars instead of its number; with neither, the row starts
        // with the text.
        if (showArt) {
            Cover(t.art, 48.dp, key = t.albumKey)
            Spacer(Modifier.width(12.dp))
        } else if (number != null) {
            Box(Modifier.width(28.dp), contentAlignment = Alignment.CenterStart) {
                if (current) PlayingBars(playing) else Text(number.toString(), style = T.sub)
            }
            Spacer(Modifier.width(4.dp))
        }
        // weight(1f) gives the text column the leftover width, keeping the liked icon and More
        // button at the right edge.
        Column(Modifier.weight(1f)) {
            Text(
                t.title,
                style = T.row.copy(color = if (current) C.green else C.text),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With art shown the leading slot is taken by the cover, so the current track's
                // bars move here, before the artist line.
                if (current && showArt) { PlayingBars(playing, Modifier.size(11.dp)); Spacer(Modifier.width(5.dp)) }
                Text(t.artistLine, style = T.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        if (liked) Icon(
            Icons.Rounded.CheckCircle, "Liked", Modifier.padding(start = 8.dp).size(18.dp), tint = C.green,
        )
        // The More button and a long-press both call onMore.
        IconBtn(Icons.Rounded.MoreVert, "More", onMore, tint = C.sub)
    }
    }
}

/** One-playlist libraries add directly; otherwise the playlist picker opens.
 *  Remembered per track. */
@Composable fun rememberAddToPlaylist(t: Track): () -> Unit {
    val app = LocalApp.current
    val ui = LocalUi.current
    // The lambda is rebuilt only when app, track or ui changes; the playlist list is read at click
    // time, so it reflects playlists added later.
    return remember(app, t, ui) { {
        val lists = app.repo.me.value.playlists
        // Exactly one playlist gets the track directly; zero or several playlists set
        // ui.pickPlaylistFor instead.
        if (lists.size == 1) app.repo.addToPlaylist(lists[0], listOf(t.id))
        else { ui.pickPlaylistFor = listOf(t) }
    } }
}

/** Row that swipes right to [onRight] and left to [onLeft], revealing the
 *  pending action behind it. */
@Composable
private fun SwipeRow(onRight: () -> Unit, onLeft: () -> Unit, content: @Composable () -> Unit) {
    val hap = androidx.compose.ui.platform.LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    val offset = remember { Animatable(0f) }
    // Holds a width of 1 until onSizeChanged reports the measured width.
    val rowWidth = remember { mutableIntStateOf(1) }
    val touchSlop = androidx.compose.ui.platform.LocalViewConfiguration.current.touchSlop
    // pointerInput(Unit) never restarts its block, so the gesture loop reads these states to call
    // the latest callbacks instead of the first ones.
    val latestOnRight = androidx.compose.runtime.rememberUpdatedState(onRight)
    val latestOnLeft = androidx.compose.runtime.rememberUpdatedState(onLeft)
    // Reading offset.value here makes each snap recompose the reveal layer and the shifted
    // content.
    val px = offset.value
    Box(
        Modifier.fillMaxWidth()
            .onSizeChanged { rowWidth.intValue = it.width }
            .pointerInput(Unit) {
                // Horizontal drags past touch slop move the row; releasing past a
                // third of its width fires that side's action, then it springs back.
                awaitEachGesture {
                    // requireUnconsumed = false lets the swipe follow a press that the inner click
                    // handler has already consumed.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    var dx = 0f
                    var dragging = false
                    while (true) {
                        // Only the pointer that went down is tracked; if its change disappears,
                        // the gesture ends.
                        val change = awaitPointerEvent().changes.firstOrNull { it.id == down.id } ?: break
                        if (!change.pressed) break
                        dx += change.positionChange().x
                        // dx counts from the down position, so once it passes touch slop the row
                        // jumps to the full distance, slop included.
                        if (!dragging && abs(dx) > touchSlop) dragging = true
                        if (dragging) {
                            // Consuming the change tells consumption-aware handlers, such as the
                            // row's click detector, to ignore this drag.
                            change.consume()
                            val target = dx
                            // dx is copied into target because the loop keeps changing dx before
                            // the launched coroutine runs.
                            scope.launch { offset.snapTo(target) }
                        }
                    }
                    if (dragging) {
                        // For a 900px row the threshold is 300px: releasing at dx = -320 calls
                        // onLeft, and at dx = 250 no action fires.
                        if (abs(dx) > rowWidth.intValue / 3f) {
                            hap.performHapticFeedback(HapticFeedbackType.LongPress)
                            if (dx > 0) latestOnRight.value() else latestOnLeft.value()
                        }
                        // The row animates back to 0 whether or not an action fired; a plain tap
                        // never drags, so it never moves the row.
                        scope.launch { offset.animateTo(0f) }
                    }
                }
            },
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        // The action the gesture is about to trigger announces itself.
        if (px != 0f) Row(
            Modifier.matchParentSize()
                .background(C.green.copy(alpha = 0.85f))
                .padding(horizontal = 20.dp),
            horizontalArrangement = if (px > 0) Arrangement.Start else Arrangement.End,
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        ) {
            Icon(
                if (px > 0) Icons.AutoMirrored.Rounded.QueueMusic else Icons.AutoMirrored.Rounded.PlaylistAdd,
                null, tint = androidx.compose.ui.graphics.Color.Black,
            )
            Spacer(Modifier.width(8.dp))
            Text(
                if (px > 0) "Add to queue" else "Add to playlist",
                style = T.card.copy(color = androidx.compose.ui.graphics.Color.Black),
            )
        }
        // While displaced, the content gets a C.bg background so the green layer does not show
        // through it.
        Box(
            Modifier.offset { IntOffset(px.roundToInt(), 0) }
                .then(if (px == 0f) Modifier else Modifier.background(C.bg)),
            contentAlignment = androidx.compose.ui.Alignment.TopStart,
        ) { content() }
    }
}

/** Icon button: 48dp circular target, 24dp glyph by default, optional dot below. */
@Composable fun IconBtn(
    icon: ImageVector, desc: String?, onClick: () -> Unit,
    modifier: Modifier = Modifier, tint: Color = C.text,
    size: Dp = 24.dp, dot: Boolean = false,
) = Box(
    modifier.size(48.dp).clip(CircleShape).clickable(onClick = onClick),
    contentAlignment = Alignment.Center,
) {
    Icon(icon, desc, Modifier.size(size), tint = tint)
    // The dot padding is 24dp - size/2 - 7dp: 5dp for the default 24dp glyph, while a 32dp glyph
    // gives 1dp, which is raised to 2dp.
    if (dot) Box(
        Modifier.align(Alignment.BottomCenter)
            .padding(bottom = (24.dp - size / 2 - 7.dp).coerceAtLeast(2.dp))
            .size(4.dp).clip(CircleShape).background(C.green),
    )
}
/**
 * Circular play/pause button whose glyph is 55% of its size, about 28.6dp at the default 52dp.
 */
@Composable fun PlayButton(playing: Boolean, onClick: () -> Unit, size: Dp = 52.dp) {
    // Press feedback: the green goes a step darker and the disc swells a
    // touch under the finger.
    val interaction = remember { androidx.compose.foundation.interaction.MutableInteractionSource() }
    // The pressed state comes from the same interaction source passed to clickable, whose
    // indication is null, so this scale and colour are the only press feedback.
    val pressed by interaction.collectIsPressedAsState()
    Box(
        Modifier
            .scale(if (pressed) 1.04f else 1f).size(size).clip(CircleShape)
            .background(if (pressed) C.greenPressed else C.green)
            .clickable(interactionSource = interaction, indication = null, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (playing) "Pause" else "Play",
            Modifier.size(size * 0.55f), tint = Color.Black,
        )
    }
}
/** Like toggle: outline until liked, then solid green, with a light bounce
 *  when it becomes liked. */
@Composable fun LikeButton(liked: Boolean, onClick: () -> Unit, size: Dp = 24.dp) {
    val s = remember { Animatable(1f) }
    // The effect is keyed on liked and also runs on first composition, so an item that is already
    // liked bounces when it appears: 0.5 to 1.25 to 1 over 280ms.
    LaunchedEffect(liked) {
        if (liked) { s.snapTo(0.5f); s.animateTo(1.25f, tween(140)); s.animateTo(1f, tween(140)) }
    }
    Box(
        Modifier.size(48.dp).clip(CircleShape).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            if (liked) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircleOutline,
            if (liked) "Remove from Liked Songs" else "Add to Liked Songs",
            Modifier.size(size).scale(s.value),
            tint = if (liked) C.green else C.sub,
        )
    }
}
/**
 * A 50 percent corner radius turns the 32dp-high box into a pill.
 */
@Composable fun Chip(text: String, selected: Boolean, onClick: () -> Unit) = Box(
    Modifier.height(32.dp).clip(RoundedCornerShape(50))
        .background(if (selected) C.green else C.elev2)
        .clickable(onClick = onClick).padding(horizontal = 14.dp),
    contentAlignment = Alignment.Center,
) { Text(text, style = T.chip.copy(color = if (selected) Color.Black else C.text)) }
fun <T> LazyListScope.shelf(
    title: String, list: List<T>, card: @Composable (T) -> Unit,
) {
    // An empty list adds no item, so its title header is not shown either.
    if (list.isEmpty()) return
    // The item key is built from the title.
    item(key = "shelf-" + title) {
        Column(Modifier.padding(top = 20.dp)) {
            Text(title, style = com.branonix.mobile.ui.T.section, modifier = Modifier.padding(horizontal = 16.dp, vertical = 10.dp))
            LazyRow(
                contentPadding = PaddingValues(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) { items(list) { card(it) } }
        }
    }
}
/** List card: square (or round) cover over a title and one muted line. */
@Composable fun Card(art: String?, title: String, sub: String, onClick: () -> Unit, round: Boolean = false, key: String = title, width: Dp = 140.dp) = Column(
    Modifier.width(width).clickable(onClick = onClick),
) {
    // Cover gets width as its size, so the art is square, or circular when round; key defaults to
    // the title, so placeholders are tinted from it.
    Cover(art, width, shape = if (round) CircleShape else RoundedCornerShape(4.dp), key = key)
    Spacer(Modifier.height(8.dp))
    Text(title, style = T.card, maxLines = 2, overflow = TextOverflow.Ellipsis)
    Text(sub, style = T.sub.copy(fontSize = 12.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
}
/**
 * Converts to Double and shares the formatting below.
 */
fun fmtTime(sec: Int): String = fmtTime(sec.toDouble())
fun fmtTime(sec: Double): String {
    // Fractions are truncated and negatives clamp to zero: 125.9 gives "2:05", -3 gives "0:00",
    // and minutes never roll into hours, so 3725 gives "62:05".
    val s = sec.toInt().coerceAtLeast(0)
    return "%d:%02d".format(s / 60, s % 60)
}
/** Human length: "54 min", "1 hr 52 min". */
fun fmtLength(sec: Double): String {
    // Partial minutes are dropped: 6720 seconds is 112 minutes, giving "1 hr 52 min", and 59
    // seconds gives "0 min".
    val m = (sec / 60).toInt()
    return if (m >= 60) "${m / 60} hr ${m % 60} min" else "$m min"
}
