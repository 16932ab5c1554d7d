/*
 * Builds the home screen: a greeting by time of day, a two-column grid of recent destinations,
 * horizontal shelves from the local library, and discovery shelves loaded from GetSongs. Recent
 * destinations are kept as "type:rest" strings. refInfo turns one into display data plus a target
 * Screen, and refKey turns a Screen back into that string, which is passed to repo.opened before
 * each navigation. HomeScreen collects library, user, recents, loading and player flows, and shows
 * only a spinner or a message until the library is non-null.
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
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatHome
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Me
import java.util.Calendar

/**
 * Resolves a ref against the library and user data, returning null for an unknown type or when the
 * named artist, album or playlist is not found, so callers can drop unresolvable refs with
 * mapNotNull. Only the artist result sets the round flag, and only "liked" sets liked.
 */
fun refInfo(ref: String, lib: Library, me: Me): RefInfo? {
    // Without a colon, both halves are the whole string, so "liked" gives type "liked" and rest
    // "liked".
    val (type, rest) = ref.substringBefore(':') to ref.substringAfter(':')
    return when (type) {
        "artist" -> {
            // Artist names are looked up lowercased, so the stored name's casing does not matter
            // here.
            val ar = lib.artistByName[rest.lowercase()] ?: return null
            RefInfo(ar.name, "Artist", ar.art, ar.name, Screen.Artist(ar.name), true)
        }
        "album" -> {
            val a = lib.albumByKey[rest] ?: return null
            RefInfo(a.name, "Album · ${a.artist}", a.art, a.key, Screen.Album(a.key))
        }
        "liked" -> RefInfo("Liked Songs", "Playlist · ${me.likes.size} songs", null, "liked", Screen.Liked, liked = true)
        "playlist" -> {
            val p = me.playlists.firstOrNull { it.id == rest } ?: return null
            // Playlist art is taken from the first item whose track is found in the library and
            // has art; it is null if none does.
            RefInfo(p.name, "Playlist · ${p.items.size} songs", p.items.firstNotNullOfOrNull { lib.byId[it]?.art }, p.id, Screen.Playlist(p.id))
        }
        else -> null
    }
}

/**
 * With a null size the tile takes whatever size the caller's modifier gives it, and the heart icon
 * fills 42% of the tile.
 */
@Composable
fun LikedTile(size: Dp?, modifier: Modifier = Modifier) {
    Box(
        (if (size != null) modifier.size(size) else modifier)
            .clip(RoundedCornerShape(4.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF450AF5), Color(0xFFC4EFD9)))),
        contentAlignment = Alignment.Center
    ) {
        Icon(Icons.Rounded.Favorite, null, Modifier.fillMaxSize(0.42f), tint = Color.White)
    }
}

@Composable
fun HomeScreen() {
    val app = LocalApp.current
    val nav = LocalNav.current
    val lib by app.repo.library.collectAsState()
    val me by app.repo.me.collectAsState()
    val recents by app.repo.recents.collectAsState()
    val loading by app.repo.loading.collectAsState()
    val play by app.player.state.collectAsState()
    // The hour is read once and remembered, so the greeting does not change while this composition
    // stays alive.
    val hr = remember { Calendar.getInstance().get(Calendar.HOUR_OF_DAY) }
    // For example, hour 3 falls in neither range and gets "Good evening", as does 18.
    val greet = when (hr) { in 5..11 -> "Good morning"; in 12..17 -> "Good afternoon"; else -> "Good evening" }

    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1E3A2B), C.bg), 0f, 900f))) {
        val l = lib
        // Until the library exists, only a spinner (while loading) or an error line is drawn, and
        // the early return skips everything below.
        if (l == null) {
            Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                if (loading) CircularProgressIndicator(color = C.green) else Text("Couldn't load your music yet.", style = T.sub)
            }
            return
        }
        // Jump back in: liked first, then recent refs, up to 8
        val jump = remember(recents, l, me) {
            (listOf("liked") + recents.filter { it != "liked" })
                .mapNotNull { refInfo(it, l, me) }
                .take(8)
        }
        // The id of the current track is mapped to its album key, so the grid can mark an album
        // tile as playing; it is null when nothing is playing or the track is not in the library.
        val playingAlbum = play.current?.let { l.byId[it]?.albumKey }
        // discovery data from GetSongs; null when loading it fails, and the home page
        // then shows only the rest
        var cat by remember { mutableStateOf<CatHome?>(null) }
        var songDialog by remember { mutableStateOf<CatSong?>(null) }
        var albumDialog by remember { mutableStateOf<CatAlbum?>(null) }
        val jobs by app.getSongs.jobs.collectAsState()
        val albumProg by app.getSongs.albums.collectAsState()
        val openSong = rememberCatTap { songDialog = it }
        // Keyed on the track count, the discovery data is fetched again whenever the library grows
        // or shrinks, and any failure is caught and stored as null, which hides those shelves.
        LaunchedEffect(l.tracks.size) { cat = runCatching { app.getSongs.home() }.getOrNull() }

        LazyColumn(Modifier.statusBarsPadding(), contentPadding = PaddingValues(bottom = BottomSpace)) {
            item {
                Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 12.dp, end = 4.dp, bottom = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(greet, style = T.page, modifier = Modifier.weight(1f))
                    IconBtn(Icons.Rounded.Settings, "Settings", { nav.go(Screen.Settings) })
                }
            }
            // "Jump back in" as a two-column grid
            item { homeSeparator() }
            item {
                Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tiles are laid out two per row. For example, 5 refs give rows of 2, 2 and 1.
                    jump.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            row.forEach { r ->
                                val active = playingAlbum != null && (r.screen as? Screen.Album)?.key == playingAlbum
                                // Each tap records the destination through refKey before
                                // navigating, which feeds the recents list that builds this grid.
                                Row(Modifier.weight(1f).height(56.dp).clip(RoundedCornerShape(4.dp)).background(C.elev2.copy(alpha = 0.75f))
                                    .clickable { app.repo.opened(refKey(r.screen)); nav.go(r.screen) },
                                    verticalAlignment = Alignment.CenterVertically) {
                                    if (r.liked) LikedTile(56.dp) else Cover(r.art, 56.dp, shape = RoundedCornerShape(topStart = 4.dp, bottomStart = 4.dp), key = r.key)
                                    Text(r.title, style = T.card, maxLines = 2, overflow = TextOverflow.Ellipsis,
                                        modifier = Modifier.weight(1f).padding(horizontal = 8.dp))
                                    if (active) { PlayingBars(play.playing); Spacer(Modifier.width(10.dp)) }
                                }
                            }
                            // A single tile in the last row gets a weighted spacer beside it, so
                            // it keeps half the width instead of stretching across.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // recommended shelves
            shelf("Jump back in", recents.mapNotNull { refInfo(it, l, me) }.filter { !it.liked }) { r ->
                Card(r.art, r.title, r.sub, { app.repo.opened(refKey(r.screen)); nav.go(r.screen) }, round = r.round, key = r.key)
            }
            // Each playlist card uses the same first-resolvable-art rule as refInfo, and its tap
            // records "playlist:id" by hand in the same format refKey produces.
            shelf("Your playlists", me.playlists.sortedWith(HomePlaylistsOrder())) { p ->
                Card(p.items.firstNotNullOfOrNull { l.byId[it]?.art }, p.name, "${p.items.size} songs", { app.repo.opened("playlist:${p.id}"); nav.go(Screen.Playlist(p.id)) }, key = p.id)
            }
            shelf("Recently added", l.recentlyAdded.take(20)) { a ->
                Card(a.art, a.name, a.artist, { app.repo.opened("album:${a.key}"); nav.go(Screen.Album(a.key)) }, key = a.key)
            }
            shelf("Your top artists", l.artists.sortedWith(HomeTopArtistsOrder()).take(15)) { a ->
                Card(a.art, a.name, "Artist", { app.repo.opened("artist:${a.name}"); nav.go(Screen.Artist(a.name)) }, round = true, key = a.name)
            }
            // Only the first four genres get shelves. Each lists albums that have at least one
            // track of that genre, so one album can appear under several genres.
            l.genres.take(4).forEach { g ->
                val ab = l.albums.filter { it.tracks.any { t -> t.genre == g } }
                shelf(g, ab.take(20)) { a -> Card(a.art, a.name, a.artist, { app.repo.opened("album:${a.key}"); nav.go(Screen.Album(a.key)) }, key = a.key) }
            }
            // from GetSongs
            cat?.let { c ->
                fun jobFor(s: CatSong) = jobs.lastOrNull { it.key == s.key && it.state != "cancelled" }
                // jobFor picks the most recent download job for the song that is not cancelled, so
                // a retried download shows its newest state on the card.
                shelf("Popular right now", c.popular) { s -> CatSongCard(s, jobFor(s)) { openSong(s) } }
                shelf("Picked for you", c.picked) { s -> CatSongCard(s, jobFor(s)) { openSong(s) } }
                // Album cards read their progress from a map keyed by album key, and a tap opens
                // the album dialog instead of navigating.
                shelf("More from artists you like", c.moreFrom) { a -> CatAlbumCard(a, albumProg[a.key]) { albumDialog = a } }
                shelf(c.releasesTitle, c.releases) { a -> CatAlbumCard(a, albumProg[a.key]) { albumDialog = a } }
            }
        }
        // The dialogs are drawn after the list inside the same Box, so they sit on top of it, and
        // each dismiss callback clears its state to hide it.
        songDialog?.let { s ->
            GetSongDialog(s, { app.getSongs.get(s) }, { songDialog = null })
        }
        albumDialog?.let { a ->
            AlbumDialog(a) { albumDialog = null }
        }
    }
}

/**
 * Builds the ref string in the same "type:rest" form that refInfo parses. Any screen other than
 * album, artist, playlist or liked maps to an empty string.
 */
fun refKey(s: Screen): String = when (s) {
    is Screen.Album -> "album:${s.key}"
    is Screen.Artist -> "artist:${s.name}"
    is Screen.Playlist -> "playlist:${s.id}"
    Screen.Liked -> "liked"
    else -> ""
}
