/*
 * Builds the player surfaces: the docked MiniPlayer, the full NowPlaying screen, the queue page
 * and the lyrics page. Each one takes the playing track from rememberListPlay through
 * playingTrack, so it follows whichever device drives playback. Each reads position from
 * rememberProgress, which polls either the local player or a remote device's last report at its
 * own rate. Transport actions go to the remote device through Connect's commands when lp.remote is
 * set, and to app.player otherwise. The full-screen pages close themselves by clearing their Ui
 * flag once no track is found.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.Lyrics
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material.icons.rounded.SkipPrevious
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.common.Player
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.LyricLine
import com.branonix.mobile.data.Lyrics
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.Device
import com.branonix.mobile.player.QItem
import kotlinx.coroutines.delay

/** Position and length (ms) of what plays: here or on the cast target through the player, on a
 *  remote device by its last report. Polled every [every] ms. */
@Composable
private fun rememberProgress(remote: Device?, every: Long): Pair<Long, Long> {
    // Polls rather than observes, so the caller's interval sets the refresh rate: 500 ms for the
    // mini player, 250 ms for the full player and 100 ms for lyrics.
    val app = LocalApp.current
    // The loop below starts once. rememberUpdatedState lets it read the newest remote device
    // without restarting when the device changes.
    val dev by rememberUpdatedState(remote)
    var p by remember { mutableStateOf(0L to 0L) }
    // Keyed on Unit, the loop runs for as long as the caller stays composed, and leaving
    // composition cancels it at the delay.
    LaunchedEffect(Unit) {
        while (true) {
            // A remote device's seconds are turned into milliseconds. For example, live 83.4 gives
            // 83400, and a missing duration gives 0. Without a remote device, the local player's
            // position and duration are used, which also covers a cast target.
            p = dev?.let { d -> (app.connect.live(d) * 1000).toLong() to ((d.state?.duration ?: 0.0) * 1000).toLong() }
                ?: (app.player.position to app.player.duration)
            delay(every)
        }
    }
    // Each write to p is a state change, so the caller recomposes with the new pair after every
    // poll.
    return p
}

/** The track playing on whichever device drives, from the library. */
@Composable
private fun playingTrack(lp: ListPlay): Track? {
    // Null when nothing plays, when the library hasn't loaded, or when the library lacks the id.
    // Callers treat null as nothing to show.
    val lib by LocalApp.current.repo.library.collectAsState()
    return lp.current?.let { lib?.byId?.get(it) }
}

/** The docked player: what plays (here or on another device); a tap opens NowPlaying. */
@Composable
fun MiniPlayer() {
    // Draws nothing when no track is found, so the dock stays empty.
    val app = LocalApp.current
    val ui = LocalUi.current
    val lp = rememberListPlay()
    // Later state reads and the polling effect are only set up once a track exists.
    val t = playingTrack(lp) ?: return
    val castName = app.player.state.collectAsState().value.castName
    val (pos, len) = rememberProgress(lp.remote, 500)
    // A reported length of 0 falls back to the track's own duration in seconds. For example, 215.5
    // gives 215500 ms, so the progress bar still has a denominator.
    val length = if (len > 0) len else (t.duration * 1000).toLong()
    // Playback counts as elsewhere when a remote device drives it or a cast target is named in the
    // player state.
    val elsewhere = lp.remote != null || castName != null
    // The background is the cover color pulled 45% toward black. Tapping anywhere but the buttons
    // opens NowPlaying.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(lerp(coverColor(t.art, t.albumKey), Color.Black, 0.45f))
            .clickable { ui.nowPlaying = true },
    ) {
        Row(Modifier.padding(start = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Cover(t.art, 40.dp, key = t.albumKey)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(t.title, style = T.card, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(t.artistLine, style = T.sub.copy(fontSize = 12.5.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Away from this phone, the button shows the remote device's kind icon, or the speaker
            // icon when only a cast is running. It is tinted green.
            IconBtn(
                if (elsewhere) deviceIcon(lp.remote?.kind ?: "cast") else Icons.Rounded.Devices, "Devices",
                { ui.devices = true }, tint = if (elsewhere) C.green else C.text, size = 22.dp,
            )
            // The play/pause button toggles through lp, which sends the action to wherever
            // playback is.
            IconBtn(
                if (lp.playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow, if (lp.playing) "Pause" else "Play",
                { lp.toggle(app) }, size = 28.dp,
            )
        }
        // The progress line is a full-width faint track with a white fill. For example, 60000 of
        // 240000 ms fills a quarter. A zero length shows no fill.
        Box(Modifier.padding(horizontal = 8.dp).fillMaxWidth().height(2.dp).background(Color.White.copy(alpha = 0.25f))) {
            Box(
                Modifier.fillMaxWidth(if (length > 0) (pos.toFloat() / length).coerceIn(0f, 1f) else 0f)
                    .height(2.dp).background(Color.White),
            )
        }
    }
}

/** The full player over everything: cover, like, seek, transport, shuffle/repeat, devices, queue, lyrics. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NowPlaying() {
    // Reads the local player state for shuffle, repeat and context. Whether the track and play
    // flag are local or remote is decided by lp.
    val app = LocalApp.current
    val ui = LocalUi.current
    val st by app.player.state.collectAsState()
    val me by app.repo.me.collectAsState()
    val lp = rememberListPlay()
    val t = playingTrack(lp)
    // The flag is cleared inside an effect rather than during composition. Nothing else is
    // composed while no track is found.
    if (t == null) { LaunchedEffect(Unit) { ui.nowPlaying = false }; return }
    val remote = lp.remote
    // Polls every 250 ms so the slider and elapsed time move smoothly.
    val (pos, len) = rememberProgress(remote, 250)
    val length = if (len > 0) len else (t.duration * 1000).toLong()
    // Holds the slider's fraction while the user drags. While it is set, the slider and elapsed
    // label ignore polled positions, so they don't jump back under the finger.
    var drag by remember { mutableStateOf<Float?>(null) }
    // Keyed on me as well as the track, so a like toggled anywhere updates the heart on the next
    // emission.
    val liked = remember(me, t.id) { app.repo.isLiked(t.id) }
    // Where it plays when not here: the remote device or the cast target.
    val there = remote?.let { it.kind to it.name } ?: app.player.casting?.let { "cast" to it.name }
    // A remote device gets a "seek" command in seconds, for example 120000 ms sent as 120.0.
    // Otherwise the local player seeks in milliseconds.
    val seek = { ms: Long ->
        remote?.let { d -> app.connect.send(d.id, "seek") { it.put("position", ms / 1000.0) } } ?: app.player.seek(ms)
    }
    Column(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(lerp(coverColor(t.art, t.albumKey), C.bg, 0.3f), C.bg)))
            .pointerInput(Unit) {}
            .statusBarsPadding().navigationBarsPadding()
            .padding(horizontal = 16.dp),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Icons.Rounded.KeyboardArrowDown, "Close", { ui.nowPlaying = false }, size = 30.dp)
            // The remote device's context name comes first, then the local context. With neither,
            // the PLAYING FROM header is left out and the column stays empty.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                (remote?.state?.contextName ?: st.context?.name)?.let { name ->
                    Text("PLAYING FROM", style = T.small.copy(color = C.text, fontSize = 10.5.sp, letterSpacing = 1.sp))
                    Text(name, style = T.card, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }
            // Opens the track menu for this track with no playlist attached.
            IconBtn(Icons.Rounded.MoreVert, "More", { ui.menuFor = t; ui.menuPlaylist = null })
        }
        // The largest square the space between the top bar and the title allows.
        Box(Modifier.weight(1f).fillMaxWidth().padding(8.dp, 16.dp), contentAlignment = Alignment.Center) {
            // Kept square, and the weighted box around it gives the cover whatever height the rest
            // of the column leaves.
            Cover(t.art, null, Modifier.aspectRatio(1f), RoundedCornerShape(8.dp), key = t.albumKey, contentDescription = t.album)
        }
        Row(Modifier.padding(start = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(t.title, style = T.section.copy(fontSize = 22.sp), maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(t.artistLine, style = T.body.copy(color = C.sub), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // Liking goes through the repo. The heart follows once me updates, through the
            // remember above.
            LikeButton(liked, { app.repo.toggleLike(t) }, 28.dp)
        }
        val colors = SliderDefaults.colors(
            thumbColor = Color.White, activeTrackColor = Color.White, inactiveTrackColor = Color.White.copy(alpha = 0.25f),
        )
        // Seeking happens only when the drag finishes. For example, a drop at 0.5 of a 240000 ms
        // track seeks to 120000 ms. Clearing drag afterwards hands the slider back to the polled
        // position.
        Slider(
            value = drag ?: if (length > 0) (pos.toFloat() / length).coerceIn(0f, 1f) else 0f,
            onValueChange = { drag = it },
            onValueChangeFinished = { drag?.let { seek((it * length).toLong()) }; drag = null },
            modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth().height(28.dp),
            colors = colors,
            thumb = NowPlayingParts.sliderThumbLambda,
            track = { SliderDefaults.Track(it, Modifier.height(4.dp), colors = colors, drawStopIndicator = null, thumbTrackGapSize = 0.dp) },
        )
        Row(Modifier.padding(horizontal = 8.dp)) {
            // While dragging, the elapsed time shows where the thumb is rather than where playback
            // is.
            Text(fmtTime((drag?.let { it * length } ?: pos.toFloat()) / 1000.0), style = T.small)
            Spacer(Modifier.weight(1f))
            Text(fmtTime(length / 1000.0), style = T.small)
        }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically,
        ) {
            // Shuffle and repeat both call app.player. Their state and green dot come from the
            // local player state.
            IconBtn(
                BranonixIcons.Shuffle, "Shuffle", { app.player.setShuffle(!st.shuffle) },
                tint = if (st.shuffle) C.green else C.text, dot = st.shuffle,
            )
            // Previous and Next go to the remote device as "prev" and "next" commands when there
            // is one, and to the local player otherwise.
            IconBtn(Icons.Rounded.SkipPrevious, "Previous", {
                remote?.let { app.connect.send(it.id, "prev") } ?: app.player.previous()
            }, size = 38.dp)
            // The large play/pause button uses the same lp toggle as the mini player.
            PlayButton(lp.playing, { lp.toggle(app) }, 64.dp)
            IconBtn(Icons.Rounded.SkipNext, "Next", {
                remote?.let { app.connect.send(it.id, "next") } ?: app.player.next()
            }, size = 38.dp)
            // Any repeat mode other than off lights the button. REPEAT_MODE_ONE also swaps in the
            // repeat-one icon.
            val repeat = st.repeat != Player.REPEAT_MODE_OFF
            IconBtn(
                if (st.repeat == Player.REPEAT_MODE_ONE) BranonixIcons.RepeatOne else BranonixIcons.Repeat, "Repeat",
                { app.player.cycleRepeat() }, tint = if (repeat) C.green else C.text, dot = repeat,
            )
        }
        Row(Modifier.fillMaxWidth().padding(bottom = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // Green with the device's kind icon when playback is elsewhere. Either way, it opens
            // the devices sheet.
            IconBtn(
                there?.let { deviceIcon(it.first) } ?: Icons.Rounded.Devices, "Devices", { ui.devices = true },
                tint = if (there != null) C.green else C.sub, size = 22.dp,
            )
            // Names the remote device or cast target. It is empty while this phone plays, but it
            // still takes the space between the buttons.
            Text(
                there?.second ?: "", Modifier.weight(1f), style = T.small.copy(color = C.green),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            // The lyrics and queue buttons only set Ui flags, and the overlay pages open from
            // those flags.
            IconBtn(Icons.Rounded.Lyrics, "Lyrics", { ui.lyrics = true }, tint = C.sub, size = 22.dp)
            IconBtn(Icons.AutoMirrored.Rounded.QueueMusic, "Queue", { ui.queue = true }, tint = C.sub, size = 22.dp)
        }
    }
}

/** Tap on a queued track: jump to it by its player index. */
internal class QueueSkipToAction(private val app: BranonixApp, private val item: QItem) : () -> Unit {
    /**
     * Jumps by the entry's index in the player, not by its position in the queue list.
     */
    override fun invoke() { app.player.skipTo(item.index) }
}

/** Drop a track from the queue. */
internal class QueueRemoveAction(private val app: BranonixApp, private val item: QItem) : () -> Unit {
    /**
     * Removes by the entry's index in the player, so it works the same from either queue section.
     */
    override fun invoke() { app.player.removeAt(item.index) }
}

/** One queue row: cover, title (green for the current track), artists, and a remove button. */
@Composable
fun QRow(track: Track, isCurrent: Boolean, onClick: () -> Unit, onRemove: (() -> Unit)? = null) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The remove button appears only when onRemove is given. The current-track row passes none.
    Cover(track.art, 48.dp, key = track.albumKey)
    Spacer(Modifier.width(12.dp))
    Column(Modifier.weight(1f)) {
        Text(track.title, style = T.row.copy(color = if (isCurrent) C.green else C.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(track.artistLine, style = T.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    if (onRemove != null) IconBtn(Icons.Rounded.RemoveCircleOutline, "Remove from queue", onRemove, tint = C.sub)
}

/** The queue: the current track, then the tracks queued by hand, then the rest of what plays. */
@Composable
fun QueuePage() {
    // Reads queue structure from the local player state only.
    val app = LocalApp.current
    val ui = LocalUi.current
    val st by app.player.state.collectAsState()
    val library = app.repo.library.collectAsState().value
    // The current track is looked up in the library. It is null, and its section is left out, when
    // the id is unknown or the library isn't loaded.
    val current = st.current?.let { library?.byId?.get(it) }
    // Up next in play order: the hand-queued run comes first.
    val queued = st.upNext.takeWhile { it.queued }
    // Everything after the leading queued run, including any queued entry that comes later. For
    // example, queued flags [true, true, false, true] put two entries in queued and two in rest.
    val rest = st.upNext.drop(queued.size)
    // Keys join the player index and the id, for example "5:abc". The same track queued twice gets
    // two distinct keys.
    val key = { it: Any? -> (it as QItem).let { q -> "${q.index}:${q.id}" } }
    Column(Modifier.fillMaxSize().background(C.bg).pointerInput(Unit) {}.statusBarsPadding().navigationBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Icons.Rounded.KeyboardArrowDown, "Close", { ui.queue = false }, size = 30.dp)
            Text("Queue", Modifier.weight(1f), style = T.row.copy(fontWeight = FontWeight.Bold), textAlign = TextAlign.Center)
            Spacer(Modifier.width(48.dp))
        }
        // Nothing is listed until the library has loaded, because rows need Track data.
        if (library != null) LazyColumn(Modifier.fillMaxWidth().weight(1f)) {
            if (current != null) {
                item(key = "now", content = NowPlayingParts.nowPlayingLabelLambda)
                // The current row has a no-op tap and no remove button.
                item(key = "current") { QRow(current, true, {}) }
            }
            if (queued.isNotEmpty()) {
                item(key = "queued", content = NowPlayingParts.nextInQueueLabelLambda)
                val k = QueueQueuedKey(key, queued)
                // A null key would throw here, so each key must be non-null. The key lambda above
                // always builds a string.
                items(
                    queued.size, { k(it)!! },
                    QueueQueuedContentType(QueueQueuedNoContentType, queued),
                ) { i -> QueueQueuedItem(queued, library, app)(this, i) }
            }
            if (rest.isNotEmpty()) {
                // Uses the context's name when the player has one, and a generic header otherwise.
                item(key = "next") {
                    Text(
                        st.context?.let { "Next from: " + it.name } ?: "Next up",
                        Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
                        style = T.row.copy(fontWeight = FontWeight.Bold),
                    )
                }
                val k = QueueRestKey(key, rest)
                items(
                    rest.size, { k(it)!! },
                    QueueRestContentType(QueueRestNoContentType, rest),
                ) { i -> QueueRestItem(rest, library, app)(this, i) }
            }
            // A trailing spacer after the last section.
            item(key = "end", content = NowPlayingParts.spacerLambda)
        }
    }
}

/** Lyrics of what plays, over its cover color: synced lines follow the position word by word;
 *  plain text, instrumental, still being timed on the PC, or none. Reloads when the PC says
 *  this track's lyrics changed. */
@Composable
fun LyricsPage() {
    // Lyrics are loaded per track and kept in local state. A reload is triggered by a change entry
    // for this track in the repo's lyricsChanged map.
    val app = LocalApp.current
    val ui = LocalUi.current
    val lp = rememberListPlay()
    val t = playingTrack(lp)
    // Same self-closing rule as NowPlaying when no track is found.
    if (t == null) { LaunchedEffect(Unit) { ui.lyrics = false }; return }
    // This track's entry in the map. Any new value reruns the load effect below.
    val changed = app.repo.lyricsChanged.collectAsState().value[t.id]
    // Keyed on the track id, so a new track starts with no lyrics and not loaded.
    var lyrics by remember(t.id) { mutableStateOf<Lyrics?>(null) }
    var loaded by remember(t.id) { mutableStateOf(false) }
    // A reload that returns null keeps the lyrics already shown. loaded turns true even when
    // nothing came back, which moves the page past its searching message.
    LaunchedEffect(t.id, changed) {
        lyrics = app.repo.lyrics(t) ?: lyrics
        loaded = true
    }
    // Polls every 100 ms so word highlighting keeps pace with playback.
    val (pos, _) = rememberProgress(lp.remote, 100)
    val sec = pos / 1000.0
    val l = lyrics
    // Sorted by start time, because the current line is found by scanning for the last start at or
    // before the position.
    val lines = remember(l) { l?.lines.orEmpty().sortedBy { it.t } }
    // For example, starts [0.0, 12.5, 20.0] at 15 s give 1. Before the first start the result is
    // −1 and no line is current.
    val cur = lines.indexOfLast { it.t <= sec }
    val list = rememberLazyListState()
    // Scrolls only when the current line changes. The negative offset places that line a third of
    // the viewport down instead of at the top.
    LaunchedEffect(cur) { if (cur >= 0) list.animateScrollToItem(cur, -list.layoutInfo.viewportSize.height / 3) }
    // The plain cover color fills the whole page behind the lyrics.
    Column(
        Modifier.fillMaxSize().background(coverColor(t.art, t.albumKey)).pointerInput(Unit) {}
            .statusBarsPadding().navigationBarsPadding(),
    ) {
        Row(Modifier.fillMaxWidth().padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconBtn(Icons.Rounded.KeyboardArrowDown, "Close", { ui.lyrics = false }, size = 30.dp)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(t.title, style = T.card, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(t.artistLine, style = T.sub.copy(color = Color.White.copy(alpha = 0.7f)), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            Spacer(Modifier.width(48.dp))
        }
        LazyColumn(
            Modifier.fillMaxWidth().weight(1f), state = list,
            contentPadding = PaddingValues(horizontal = 24.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Checks run in order: still loading, nothing returned, instrumental, synced lines,
            // and then plain text as the fallback.
            when {
                !loaded -> item(content = NowPlayingParts.lookingForLyricsLambda)
                l == null -> item(content = NowPlayingParts.noLyricsLambda)
                l.instrumental -> item(content = NowPlayingParts.instrumentalLambda)
                // compareTo gives −1 for sung lines, 0 for the current one and 1 for those ahead.
                lines.isNotEmpty() -> items(lines.size) { i -> LyricText(lines[i], i.compareTo(cur), sec) }
                else -> {
                    // While the PC is still timing lyrics, a notice appears above whatever plain
                    // text exists.
                    if (l.syncing) item(content = NowPlayingParts.timingLyricsLambda)
                    val plain = l.plain?.lines().orEmpty()
                    items(plain.size) { i -> Text(plain[i], style = T.section.copy(lineHeight = 28.sp)) }
                    // The no-lyrics message appears only when the lyrics are neither being timed
                    // nor have plain text.
                    if (!l.syncing && plain.isEmpty()) item(content = NowPlayingParts.noLyricsLambda)
                }
            }
            // A credit line appears whenever a source is known, under any of the states above.
            if (l != null && l.source.isNotBlank()) item { Text("Lyrics from " + l.source, style = T.small.copy(color = Color.White.copy(alpha = 0.7f))) }
            item(content = NowPlayingParts.spacerLambda)
        }
    }
}

/** A synced line: sung lines white, upcoming ones dark; the current line lights up word by word. */
@Composable
private fun LyricText(line: LyricLine, at: Int, sec: Double) {
    // A past line keeps 75% alpha, the current line is full white, and lines ahead are black at
    // 60% alpha.
    val sung = Color.White
    val ahead = Color.Black.copy(alpha = 0.6f)
    val style = T.section.copy(fontSize = 22.sp, lineHeight = 30.sp)
    // A blank line shows a music note, so instrumental gaps still take a row.
    val text = line.text.ifBlank { "\u266a" }
    // Lines other than the current one, and a current line with no word times, are drawn in one
    // color. A current line without words is full white.
    if (at != 0 || line.words.isEmpty()) {
        Text(text, style = style.copy(color = if (at < 0) sung.copy(alpha = 0.75f) else if (at == 0) sung else ahead))
        return
    }
    Text(
        buildAnnotatedString {
            // Each word lights up once its start time is reached. For example, at 14.2 s, words
            // starting at 13.9 and 14.1 are white and one at 14.6 is dark. Spaces go between words
            // but not after the last one.
            line.words.forEachIndexed { i, w ->
                withStyle(SpanStyle(color = if (w.t <= sec) sung else ahead)) { append(w.w) }
                if (i < line.words.lastIndex) append(" ")
            }
        },
        style = style,
    )
}
