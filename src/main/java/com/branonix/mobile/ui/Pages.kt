/*
 * Builds the collection pages (album, artist, playlist, Liked Songs, All Songs) and the rows and
 * cards the library lists collections with. collectionTracks turns a ref string into tracks from
 * the Library and Me snapshots. CollectionCache keeps the track ids for each ref until either
 * snapshot object is replaced. Every page reads the repo's flows with collectAsState and shows
 * Gone when the library or the collection is missing. Otherwise it lays out one LazyColumn through
 * PageColumn: Head, then PlayRow, then a PageTrack for each track. All of these share one ListPlay
 * and a PlayContext whose ref tells whether this page's list is the one playing. The artist and
 * playlist pages also fetch catalog songs in a LaunchedEffect and open dialogs for getting them.
 */
package com.branonix.mobile.ui

import android.content.Context
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Pause
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material.icons.rounded.Shuffle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.branonix.mobile.data.Album
import com.branonix.mobile.data.AlbumProgress
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatArtist
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Me
import com.branonix.mobile.data.Repo
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.PlayContext

// Collection pages (album, artist, playlist, Liked Songs, All Songs) and the
// collection rows and cards the library lists them with.

/** A collection's tracks by ref ("playlist:<id>", "album:<key>", "artist:<name>", "liked", "all"),
 *  in the order its page lists them. */
internal fun collectionTracks(ref: String, lib: Library, me: Me, repo: Repo): List<Track> {
    // This is everything after the first colon. With no colon, both substring calls return the
    // whole ref, so "liked" and "all" need no suffix. For example, "album:a:b" gives kind "album"
    // and rest "a:b".
    val rest = ref.substringAfter(':')
    // Unknown kinds and failed lookups give an empty list, never null. Artist names are matched
    // lowercased, while album keys are matched as given. Playlist items missing from lib.byId are
    // dropped, so the list can be shorter than the playlist. All Songs is sorted by lowercased
    // title.
    return when (ref.substringBefore(':')) {
        "liked" -> repo.likedTracks(lib, me)
        "all" -> lib.tracks.sortedBy { it.title.lowercase() }
        "album" -> lib.albumByKey[rest]?.tracks.orEmpty()
        "artist" -> lib.artistByName[rest.lowercase()]?.tracks.orEmpty()
        "playlist" -> me.playlists.firstOrNull { it.id == rest }?.items.orEmpty().mapNotNull { lib.byId[it] }
        else -> emptyList()
    }
}

/** Track ids of the library's collections, worked out once per library and likes/playlists state. */
class CollectionCache {
    /**
     * These are the snapshots the cached ids were built from, compared by identity, not by
     * equality.
     */
    private var lib: Library? = null
    private var me: Me? = null
    /**
     * Maps a ref to its track ids. The map is cleared completely whenever either snapshot changes.
     */
    private val ids = HashMap<String, List<String>>()

    fun trackKeysFor(context: Context, repo: Repo, ref: String): List<String> {
        // When no library is loaded yet, nothing is cached and the result is empty.
        val l = repo.library.value ?: return emptyList()
        val m = repo.me.value
        // A new Library or Me object drops every cached list, even if it equals the old one.
        // Keeping the same two objects keeps the lists.
        if (l !== lib || m !== me) { ids.clear(); lib = l; me = m }
        // getOrPut stores the result, so a repeat call for the same ref with unchanged state skips
        // collectionTracks.
        return ids.getOrPut(ref) { collectionTracks(ref, l, m, repo).map { it.id } }
    }
}

/**
 * Readers with no provider get a fresh default cache. Because the local is static, providing a
 * different value recomposes the whole subtree below it.
 */
val LocalCollectionCache = staticCompositionLocalOf { CollectionCache() }

/** Thin rule under the home greeting. */
@Composable
fun homeSeparator() = Box(
    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(1.dp).background(C.elev2),
)

/** A muted, centred line for a list with nothing in it. */
@Composable
fun EmptyState(modifier: Modifier, text: String) = Box(modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
    // TextAlign.Center centres wrapped lines. The Box's Center alignment centres the text block
    // across the full width.
    Text(text, style = T.sub, textAlign = TextAlign.Center)
}

/** A collection's artwork: Liked Songs' and All Songs' tiles, round for artists, else the cover. */
@Composable
private fun CollectionArt(info: RefInfo, size: Dp?, modifier: Modifier = Modifier) = when {
    // The checks run in order: the liked tile, then the All Songs tile, then the cover, which is a
    // circle when info.round is set.
    info.liked -> LikedTile(size, modifier)
    // AllSongsTile only gets a size modifier when a size is given. Otherwise it uses the caller's
    // modifier, which the card makes a full-width square.
    info.screen == Screen.AllSongs -> AllSongsTile(if (size != null) modifier.size(size) else modifier)
    else -> Cover(info.art, size, modifier, if (info.round) CircleShape else RoundedCornerShape(4.dp), info.key)
}

/** Library list row for a collection: title in green while it plays, the playing bars, and a
 *  play/pause button when it has tracks. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CollectionRow(
    info: RefInfo, trackIds: List<String>, sub: String, selected: Boolean, active: Boolean, playing: Boolean,
    onClick: () -> Unit, onPlay: () -> Unit, onLongClick: (() -> Unit)?,
) {
    // Selected rows get the C.elev2 background. With onLongClick null, combinedClickable handles
    // taps only.
    Row(
        Modifier.fillMaxWidth().background(if (selected) C.elev2 else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick)
            .padding(start = 16.dp, top = 7.dp, end = if (trackIds.isEmpty()) 16.dp else 4.dp, bottom = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CollectionArt(info, 56.dp)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column the leftover width, so the bars and the button at the
        // end keep their natural size.
        Column(Modifier.weight(1f)) {
            // active alone turns the title green, even while paused. The bars and the Pause icon
            // also need playing.
            Text(info.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.row.copy(color = if (active) C.green else C.text))
            Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.sub)
        }
        if (active && playing) PlayingBars(true)
        // Empty collections get no button. The icon and its description switch to Pause only while
        // this collection is active and playing. onPlay decides what a tap does.
        if (trackIds.isNotEmpty()) IconBtn(
            if (active && playing) Icons.Rounded.Pause else Icons.Rounded.PlayArrow,
            if (active && playing) "Pause" else "Play", onPlay, tint = C.sub,
        )
    }
}

/** Library grid card for a collection: the cover with a play button on it, the title and a muted
 *  line; [width] null fills the grid cell. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun CollectionCard(
    info: RefInfo, trackIds: List<String>, selected: Boolean, active: Boolean, playing: Boolean, sub: String,
    width: Dp?, onClick: () -> Unit, onPlay: () -> Unit, onLongClick: (() -> Unit)?,
) {
    // Clipping comes before the background, so the selection highlight has rounded corners and the
    // whole card takes clicks.
    Column(
        (if (width != null) Modifier.width(width) else Modifier.fillMaxWidth())
            .clip(RoundedCornerShape(6.dp)).background(if (selected) C.elev2 else Color.Transparent)
            .combinedClickable(onLongClick = onLongClick, onClick = onClick),
    ) {
        Box {
            // When width is null, aspectRatio(1f) makes the art a square that fills the cell. With
            // a width, CollectionArt gets that size directly.
            CollectionArt(info, width, if (width == null) Modifier.fillMaxWidth().aspectRatio(1f) else Modifier)
            // The play button overlays the art's bottom-right corner, inset by 6 dp, and appears
            // only when there are tracks.
            if (trackIds.isNotEmpty()) Box(Modifier.align(Alignment.BottomEnd).padding(6.dp)) {
                PlayButton(active && playing, onPlay, 34.dp)
            }
        }
        Spacer(Modifier.height(8.dp))
        // Cards allow a two-line title; list rows cut titles to one line.
        Text(info.title, maxLines = 2, overflow = TextOverflow.Ellipsis, style = T.card.copy(color = if (active) C.green else C.text))
        Text(sub, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.sub.copy(fontSize = 12.5.sp))
    }
}

/** Catalog song row in search results, with its latest live job from [jobs] and Cancel. */
@Composable
fun CatSongRow(s: CatSong, jobs: List<GetJob>, onClick: () -> Unit) {
    val app = LocalApp.current
    // Takes the last job for this key that isn't cancelled. With jobs [done, cancelled], the done
    // one is picked; with no match, job is null.
    val job = jobs.lastOrNull { it.key == s.key && it.state != "cancelled" }
    // Cancel does nothing when no job matched.
    CatRow(s, job, onClick, { if (job != null) app.getSongs.cancel(job.id) })
}

/** Catalog album row in search results: cover, title, what getting it has done so far. */
@Composable
fun CatAlbumRow(progress: AlbumProgress?, a: CatAlbum, onClick: () -> Unit) {
    // busy is true only when progress exists and reports busy.
    val busy = progress != null && progress.busy
    // have requires finished progress with at least one done. A result with done 0 and busy false
    // still shows Download.
    val have = progress != null && !busy && progress.done > 0
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        val m = Modifier.size(56.dp).clip(RoundedCornerShape(4.dp)).background(C.elev2)
        // With no cover URL, a music-note placeholder fills the 56 dp rounded box. Otherwise coil
        // loads the cover, cropped into the same box.
        if (a.cover == null) Box(m, contentAlignment = Alignment.Center) { Icon(Icons.Rounded.MusicNote, null, tint = C.sub) }
        else SubcomposeAsyncImage(model = a.cover, contentDescription = null, modifier = m, contentScale = ContentScale.Crop)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(a.title, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.row)
            // busy is true only when progress is non-null, so !! cannot throw here. For example,
            // done 3 of total 10 shows "Getting 3/10…". When not busy, the year appears only if it
            // is positive, so year 0 gives "Album · <artist>".
            val line = if (busy) "Getting ${progress!!.done}/${progress.total}…"
                else listOfNotNull("Album", a.year.takeIf { it > 0 }?.toString(), a.artist).joinToString(" · ")
            Text(line, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.sub.copy(color = if (busy) C.text else C.sub))
        }
        // No icon is shown while getting. Afterwards the icon is a green check when the album was
        // got, and a download arrow otherwise.
        if (!busy) Icon(
            if (have) Icons.Rounded.CheckCircle else Icons.Rounded.Download, if (have) "In your library" else "Get album",
            Modifier.padding(start = 12.dp).size(22.dp), tint = if (have) C.green else C.sub,
        )
    }
}

/** "12 songs, 43 min". */
private fun songsLine(tracks: List<Track>): String =
    if (tracks.isEmpty()) "No songs"
    else "${tracks.size} song${if (tracks.size == 1) "" else "s"}, ${fmtLength(tracks.sumOf { it.duration })}"

/** A row class's key provider as the lazy list takes it. */
private fun keys(of: (Int) -> Any?): (Int) -> Any = { of(it)!! }

/** The page's top: back, the cover (or the page's own tile) over a tint drawn from its key, the
 *  title, the owner (a link with [onOwner]) and the kind with its details. */
@Composable
private fun Head(h: PageHead, onOwner: (() -> Unit)?) {
    val nav = LocalNav.current
    // The gradient runs from a colour derived from h.key to the page background. Because the
    // background is applied before statusBarsPadding, the tint reaches under the status bar.
    Column(
        Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(colorFromKey(h.key), C.bg)))
            .statusBarsPadding().padding(bottom = 12.dp),
    ) {
        IconBtn(Icons.AutoMirrored.Rounded.ArrowBack, "Back", { nav.back() }, Modifier.padding(start = 4.dp, top = 4.dp))
        val tile = h.tile
        Box(Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 20.dp), contentAlignment = Alignment.Center) {
            // A page's own tile (Liked Songs, All Songs) replaces the cover. Artist covers are
            // circles; all others have 4 dp rounded corners.
            if (tile != null) tile(Modifier.size(200.dp))
            else Cover(h.art, 200.dp, shape = if (h.kind == "Artist") CircleShape else RoundedCornerShape(4.dp), key = h.key)
        }
        Text(h.title, Modifier.padding(horizontal = 16.dp), style = T.hero, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // The owner line appears only when an owner is given. It is clickable only with onOwner,
        // which album pages pass to open the artist.
        if (h.owner != null) Text(
            h.owner, Modifier.padding(start = 16.dp, top = 8.dp, end = 16.dp)
                .then(if (onOwner != null) Modifier.clickable(onClick = onOwner) else Modifier),
            style = T.card, maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // Blank parts are dropped. Kind "Artist" with details "" gives just "Artist". Kind "Album"
        // with details "2001 · 12 songs, 43 min" gives "Album · 2001 · 12 songs, 43 min".
        Text(
            listOf(h.kind, h.details).filter { it.isNotBlank() }.joinToString(" · "),
            Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp), style = T.sub,
        )
    }
}

/** Shuffle and Play for a page's list; Play pauses and resumes it once it is the list playing. */
@Composable
private fun PlayRow(lp: ListPlay, tracks: List<Track>, ctx: PlayContext, extra: @Composable RowScope.() -> Unit = {}) {
    val app = LocalApp.current
    val shuffle = app.player.state.collectAsState().value.shuffle
    // here means ListPlay reports this page's ref as its source and some track is current. Only
    // then does Play toggle rather than restart.
    val here = lp.source == ctx.ref && lp.current != null
    Row(Modifier.fillMaxWidth().padding(start = 4.dp, end = 16.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // extra goes at the row's start, and the weighted spacer pushes Shuffle and Play to the
        // end.
        extra()
        Spacer(Modifier.weight(1f))
        if (tracks.isNotEmpty()) {
            // Shuffle always starts the list over from index 0 with shuffle on. It is green only
            // while this list plays with shuffle enabled.
            IconBtn(
                Icons.Rounded.Shuffle, "Shuffle play", { app.player.play(tracks, 0, ctx, shuffle = true) },
                tint = if (here && shuffle) C.green else C.sub,
            )
            Spacer(Modifier.width(8.dp))
            // Play pauses or resumes when this list is already playing. Otherwise it starts the
            // list from its first track.
            PlayButton(here && lp.playing, { if (here) lp.toggle(app) else app.player.play(tracks, 0, ctx) })
        }
    }
}

/** A page: its head, then [content]. */
@Composable
private fun PageColumn(head: PageHead, onOwner: (() -> Unit)? = null, content: LazyListScope.() -> Unit) {
    // The whole page scrolls as one lazy list, with the keyed head as its first item.
    LazyColumn(Modifier.fillMaxSize().background(C.bg), contentPadding = PaddingValues(bottom = BottomSpace)) {
        item(key = "head") { Head(head, onOwner) }
        content()
    }
}

/** What shows when a page's collection can't be found. */
@Composable
private fun Gone(text: String) {
    val nav = LocalNav.current
    // A back button stays even when the collection is missing, so the user can always leave the
    // screen.
    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()) {
        IconBtn(Icons.AutoMirrored.Rounded.ArrowBack, "Back", { nav.back() }, Modifier.padding(start = 4.dp, top = 4.dp))
        EmptyState(Modifier.padding(20.dp), text)
    }
}

/** One track of a page's list: plays the list from it; its menu knows the page's [playlist]. */
@Composable
private fun PageTrack(
    t: Track, i: Int, tracks: List<Track>, ctx: PlayContext, lp: ListPlay, me: Me,
    playlist: String? = null, number: Int? = null,
) {
    val app = LocalApp.current
    val ui = LocalUi.current
    // A row counts as playing only when its id is current and ListPlay's source is this page's
    // ref, so the same track on another page is not marked. Passing a number (album pages) hides
    // the art. Callbacks are remembered with their inputs as keys, so they are rebuilt only when
    // those inputs change.
    TrackRow(
        t, lp.current == t.id && lp.source == ctx.ref, lp.playing,
        onClick = remember(app, tracks, i, ctx) { ArtistPlayTrackAction(app, tracks, i, ctx) },
        onMore = remember(ui, t, playlist) {
            // On a playlist page, the menu also records the playlist id along with the track;
            // elsewhere the plain track menu is used.
            if (playlist == null) ArtistTrackMenuAction(ui, t) else { { ui.menuFor = t; ui.menuPlaylist = playlist } }
        },
        onQueue = remember(app, t) { ArtistAddToQueueAction(app, t) },
        showArt = number == null, number = number, liked = me.likes.containsKey(t.id),
    )
}

/** A page of tracks with no more to it: Liked Songs and All Songs. */
@Composable
private fun TracksPage(title: String, ref: String, tile: @Composable (Modifier) -> Unit, empty: String) {
    val app = LocalApp.current
    val lib = app.repo.library.collectAsState().value
    val me by app.repo.me.collectAsState()
    val lp = rememberListPlay()
    // rememberListPlay is called above the early return, so it runs on every composition,
    // including while the library loads.
    if (lib == null) { Gone("Couldn't load your music yet."); return }
    // The list is rebuilt only when the lib or me object changes. Liked Songs depends on me.
    val list = remember(lib, me) { collectionTracks(ref, lib, me, app.repo) }
    // Both pages play with kind "playlist". The ref is what PlayRow and the rows compare with
    // ListPlay's source.
    val ctx = PlayContext("playlist", title, ref)
    // There is no art or owner here. The tile stands in for the cover, and the ref doubles as the
    // tint key.
    PageColumn(PageHead("Playlist", title, null, ref, null, songsLine(list), tile)) {
        item(key = "play") { PlayRow(lp, list, ctx) }
        if (list.isEmpty()) item(key = "empty") { EmptyState(Modifier.padding(20.dp), empty) }
        // Lazy keys must be unique, so each track id can appear in list only once.
        itemsIndexed(list, key = { _, t -> "t" + t.id }) { i, t -> PageTrack(t, i, list, ctx, lp, me) }
    }
}

@Composable
fun LikedPage() = TracksPage("Liked Songs", "liked", PagesParts.likedTile, "Songs you like appear here.")

@Composable
fun AllSongsPage() = TracksPage("All Songs", "all", PagesParts.allSongsTile, "Your PC's music appears here.")

@Composable
fun AlbumPage(key: String) {
    val app = LocalApp.current
    val nav = LocalNav.current
    val lib = app.repo.library.collectAsState().value
    val me by app.repo.me.collectAsState()
    val lp = rememberListPlay()
    // A null library and an unknown key both go to Gone, with different texts for not loaded and
    // removed.
    val a = lib?.albumByKey?.get(key)
    if (a == null) { Gone(if (lib == null) "Couldn't load your music yet." else "This album isn't in your music anymore."); return }
    // The ref "album:<key>" has the same form collectionTracks resolves.
    val ctx = PlayContext("album", a.name, "album:$key")
    // For example, year 2001 with 12 tracks totalling 43 min gives "2001 · 12 songs, 43 min". Year
    // 0 leaves only the songs part.
    val details = listOfNotNull(a.year.takeIf { it > 0 }?.toString(), songsLine(a.tracks)).joinToString(" · ")
    // The owner link records the artist as opened in the repo before navigating to its page.
    PageColumn(PageHead("Album", a.name, a.art, a.key, a.artist, details), {
        app.repo.opened("artist:${a.artist}"); nav.go(Screen.Artist(a.artist))
    }) {
        item(key = "play") { PlayRow(lp, a.tracks, ctx) }
        itemsIndexed(a.tracks, key = { _, t -> "t" + t.id }) { i, t ->
            Column {
                // Disc headers appear only on albums with more than one disc: above the first
                // track, and wherever discNo differs from the previous track's. A discNo below 1
                // shows as "Disc 1".
                if (a.discs > 1 && (i == 0 || a.tracks[i - 1].discNo != t.discNo)) Text(
                    "Disc ${t.discNo.coerceAtLeast(1)}", Modifier.padding(start = 16.dp, top = 16.dp, end = 16.dp, bottom = 4.dp),
                    style = T.card.copy(color = C.sub),
                )
                // When trackNo is not positive, the number falls back to the row's position, so
                // trackNo 0 on the third row shows 3.
                PageTrack(t, i, a.tracks, ctx, lp, me, number = t.trackNo.takeIf { it > 0 } ?: (i + 1))
            }
        }
    }
}

/** An artist: your songs by them (the first five, or all), their albums with the catalog's, and
 *  the catalog's popular songs of theirs you don't have yet. */
@Composable
fun ArtistPage(name: String) {
    val app = LocalApp.current
    val nav = LocalNav.current
    val ui = LocalUi.current
    val lib = app.repo.library.collectAsState().value
    val meState = app.repo.me.collectAsState()
    val gsJobs = app.getSongs.jobs.collectAsState()
    val albumProg by app.getSongs.albums.collectAsState()
    val lp = rememberListPlay()
    // cat and all are remembered with name as the key, so opening another artist resets them.
    var cat by remember(name) { mutableStateOf<CatArtist?>(null) }
    var all by remember(name) { mutableStateOf(false) }
    var songDialog by remember { mutableStateOf<CatSong?>(null) }
    var albumDialog by remember { mutableStateOf<CatAlbum?>(null) }
    // A tap on a catalog song sets songDialog, which opens GetSongDialog below.
    val tap = rememberCatTap { songDialog = it }
    // Again when the library changes, so songs just got drop out of "you don't have".
    LaunchedEffect(name, lib?.tracks?.size) { cat = runCatching { app.getSongs.artist(name) }.getOrNull() }
    // The effect above is launched before this return, so the catalog fetch starts even while the
    // library is still loading.
    if (lib == null) { Gone("Couldn't load your music yet."); return }

    // An artist absent from the library still gets a page, filled from the catalog alone.
    val ar = lib.artistByName[name.lowercase()]
    val songs = ar?.tracks.orEmpty()
    val shown = if (all) songs else songs.take(5)
    val albums = ar?.albums.orEmpty()
    // Catalog albums whose title matches an owned album's name, ignoring case, are left out so the
    // album isn't listed twice.
    val catAlbums = cat?.albums.orEmpty().filter { c -> albums.none { it.name.equals(c.title, true) } }
    // Popular catalog songs without a libId are the ones not in the library.
    val missing = cat?.popular.orEmpty().filter { it.libId == null }
    val ref = "artist:$name"
    // The page shows the library's spelling of the name when it has one, and otherwise the name as
    // navigated.
    val ctx = PlayContext("artist", ar?.name ?: name, ref)
    // This gives "1 song in your music" or "7 songs in your music". It is blank with no songs, and
    // Head then filters it out.
    val details = if (songs.isEmpty()) "" else "${songs.size} song${if (songs.size == 1) "" else "s"} in your music"
    PageColumn(PageHead("Artist", ar?.name ?: name, ar?.art, name, null, details)) {
        item(key = "play") { PlayRow(lp, songs, ctx) }
        if (songs.isNotEmpty()) item(key = "popular", content = PagesParts.popularHeader)
        // keys turns the nullable key function into the non-null form items expects, and throws if
        // it yields null. Row keys are "t" plus the track id.
        items(
            shown.size,
            keys(ArtistTracksKey({ _, t -> "t" + (t as Track).id }, shown)),
            ArtistTracksNoContentType(shown),
        ) { i ->
            ArtistTracksItem(shown, lp, lp.source == ref, app, songs, ctx, ui, meState)(this, i)
        }
        // The toggle appears only with more than five songs. Flipping all recomposes the page with
        // a different shown list.
        if (songs.size > 5) item(key = "more") {
            Text(
                if (all) "Show less" else "See more",
                Modifier.clickable { all = !all }.padding(horizontal = 16.dp, vertical = 12.dp),
                style = T.card.copy(color = C.sub),
            )
        }
        // Owned albums come first, then the catalog's other albums. An owned card opens the album
        // page; a catalog card opens the album dialog with that album's progress from albumProg.
        shelf("Albums", albums + catAlbums) { al ->
            when (al) {
                is Album -> Card(al.art, al.name, listOfNotNull(al.year.takeIf { it > 0 }?.toString(), "Album").joinToString(" · "), {
                    app.repo.opened("album:${al.key}"); nav.go(Screen.Album(al.key))
                }, key = al.key)
                is CatAlbum -> CatAlbumCard(al, albumProg[al.key]) { albumDialog = al }
            }
        }
        if (missing.isNotEmpty()) item(key = "missing", content = PagesParts.missingHeader)
        // Catalog song keys use the "c" prefix, so they cannot clash with the "t" keys of track
        // rows.
        items(
            missing.size,
            keys(ArtistCatSongsKey({ "c" + (it as CatSong).key }, missing)),
            ArtistCatSongsContentType(ArtistCatSongsNoContentType, missing),
        ) { i ->
            ArtistCatSongsItem(missing, tap, gsJobs)(this, i)
        }
        // The empty message shows only when the artist isn't in the library, the catalog has
        // answered, and it offered nothing new. While cat is still null, nothing shows.
        if (ar == null && cat != null && missing.isEmpty() && catAlbums.isEmpty()) item(key = "empty") {
            EmptyState(Modifier.padding(20.dp), "Nothing by $name here yet.")
        }
    }
    // The dialogs are drawn after the list. Dismissing one sets its state back to null.
    songDialog?.let { s -> GetSongDialog(s, { app.getSongs.get(s) }, { songDialog = null }) }
    albumDialog?.let { a -> AlbumDialog(a) { albumDialog = null } }
}

/** A playlist: play and shuffle, its menu, its songs (each one's menu can remove it from here),
 *  and catalog songs like them to add. */
@Composable
fun PlaylistPage(id: String) {
    val app = LocalApp.current
    val lib = app.repo.library.collectAsState().value
    val me by app.repo.me.collectAsState()
    val gsJobs = app.getSongs.jobs.collectAsState()
    val lp = rememberListPlay()
    var menu by remember { mutableStateOf(false) }
    // recs resets when the playlist id changes.
    var recs by remember(id) { mutableStateOf(emptyList<CatSong>()) }
    var songDialog by remember { mutableStateOf<CatSong?>(null) }
    val tap = rememberCatTap { songDialog = it }
    val p = me.playlists.firstOrNull { it.id == id }
    // Item ids are resolved against the library, and ids it doesn't hold are dropped.
    val tracks = remember(p, lib) { if (p == null || lib == null) emptyList() else p.items.mapNotNull { lib.byId[it] } }
    // Recommendations for the playlist's most frequent artists, again whenever its songs change.
    LaunchedEffect(id, tracks) {
        // Counts the tracks under each PlaylistArtistGroupKey key, orders the counts with
        // PlaylistArtistCountOrder and keeps the first five keys.
        val top = PlaylistArtistGroupKey(tracks).eachCount().entries
            .sortedWith(PlaylistArtistCountOrder()).take(5).map { it.key }
        // An empty playlist skips the request, and any failure leaves an empty list.
        recs = if (top.isEmpty()) emptyList() else runCatching { app.getSongs.recommend(top) }.getOrDefault(emptyList())
    }
    // The effect runs before this check. With lib null, tracks is empty, so top is empty and recs
    // is cleared.
    if (lib == null || p == null) { Gone(if (lib == null) "Couldn't load your music yet." else "This playlist isn't here anymore."); return }

    val ctx = PlayContext("playlist", p.name, "playlist:$id")
    // Keeps catalog songs that are not in the library, or that are in it but not yet in this
    // playlist.
    val toAdd = recs.filter { it.libId == null || it.libId !in p.items }
    // The cover is the first track's art that isn't null, or none at all. The playlist id is the
    // tint key.
    PageColumn(PageHead("Playlist", p.name, tracks.firstNotNullOfOrNull { it.art }, p.id, null, songsLine(tracks))) {
        item(key = "play") {
            // The More button is passed as extra, so it sits at the start of the row.
            PlayRow(lp, tracks, ctx) { IconBtn(Icons.Rounded.MoreVert, "More options for ${p.name}", { menu = true }, tint = C.sub) }
        }
        if (tracks.isEmpty()) item(key = "empty") { EmptyState(Modifier.padding(20.dp), "Songs you add to this playlist appear here.") }
        // Passing playlist = p.id gives each row's menu the playlist along with the track.
        itemsIndexed(tracks, key = { _, t -> "t" + t.id }) { i, t -> PageTrack(t, i, tracks, ctx, lp, me, playlist = p.id) }
        if (toAdd.isNotEmpty()) item(key = "recommended", content = PagesParts.recommendedHeader)
        items(
            toAdd.size,
            keys(PlaylistRecsKey({ "c" + (it as CatSong).key }, toAdd)),
            PlaylistRecsContentType(PlaylistRecsNoContentType, toAdd),
        ) { i ->
            PlaylistRecsItem(toAdd, tap, app, p, gsJobs)(this, i)
        }
    }
    // The menu stays up until its dismiss callback clears menu.
    if (menu) PlaylistMenu(p) { menu = false }
    songDialog?.let { s -> GetSongDialog(s, { app.getSongs.get(s) }, { songDialog = null }) }
}
