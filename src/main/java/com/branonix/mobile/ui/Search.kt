/*
 * Implements the search screen: a query field filters the in-memory library by case- and
 * accent-insensitive substring match, a debounced catalog lookup runs for queries of two or more
 * characters, and a genre browser shows while the query is empty. SearchScreen keeps the query,
 * tab and genre in saveable state and recomputes tracks, artists, albums and playlists from them
 * with remember. The LazyColumn shows either recents plus the genre grid or the tabbed results.
 * Local results go through open or playSong, which first push the query onto the recent list via
 * saveSearch. Catalog songs and albums are kept in local state and open GetSongDialog or
 * AlbumDialog, drawn after the list.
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
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Album
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.PlayContext
import java.text.Normalizer
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

/** Diacritic-fold + lowercase, e.g. "Beyoncé" and "beyonce" match both ways. */
private fun norm(s: String): String {
    // Lowercasing comes before NFD decomposition, so each accented letter becomes a base letter
    // followed by combining marks, e.g. "é" becomes "e" plus a combining acute.
    val decomposed = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
    // Removes every run of Unicode mark characters and keeps the base letters. Both the query and
    // the searched fields pass through this, so the comparison is symmetric.
    return decomposed.replace(Regex("\\p{M}+"), "")
}

/**
 * Moves q to the front of the recent list, drops any older entry that equals it ignoring case, and
 * caps the list at 12. Example: recents ["Abba","rock"] and q "ABBA" give ["ABBA","rock"]. Blank
 * queries are ignored. The raw query is stored, not the trimmed one.
 */
private fun saveSearch(app: BranonixApp, recents: MutableState<List<String>>, q: String) {
    if (q.isBlank()) return
    recents.value = (listOf(q) + recents.value.filter {
        !it.equals(
            q,
            true
        )
    }).take(12)
    app.store.recentSearches = recents.value
}

/**
 * Shared handler for every tappable local artist, album and playlist result. It records the search
 * first, then reports refKey(screen) to app.repo.opened, then navigates, so the query is saved
 * even though the screen is left.
 */
internal fun open(
    app: BranonixApp,
    nav: Nav,
    query: MutableState<String>,
    recents: MutableState<List<String>>,
    screen: Screen,
) {
    saveSearch(app, recents, query.value)
    app.repo.opened(refKey(screen))
    nav.go(screen)
}

/**
 * Plays the whole current result list starting at the tapped track. If the track is not in tracks,
 * indexOf returns -1 and coerceAtLeast moves the start to index 0.
 */
internal fun playSong(
    focusManager: FocusManager, app: BranonixApp,
    tracks: List<Track>, query: MutableState<String>,
    recents: MutableState<List<String>>, genre: MutableState<String?>,
    track: Track,
) {
    // The query is saved before focus is cleared. Clearing focus hides the keyboard but does not
    // change query.value.
    saveSearch(app, recents, query.value)
    focusManager.clearFocus()
    // The context label is the quoted query, or the quoted genre when the query is blank. Example:
    // browsing "Jazz" with an empty field gives "\"Jazz\"".
    app.player.play(
        tracks, tracks.indexOf(track).coerceAtLeast(0),
        PlayContext(
            "search",
            "\"${query.value.ifBlank { genre.value.orEmpty() }}\"",
            "search",
        ),
    )
}

/** A chip for one of a set of choices: shows [label], selected when [sel], and hands [value] to [onSelect]. */
@Composable
fun <V> Chip(value: V, label: String, sel: Boolean, onSelect: (V) -> Unit) = Chip(label, sel) { onSelect(value) }

/**
 * Entry composable for search. It reads the app, nav and library from composition locals and
 * returns nothing until the library is loaded. It then derives four local result lists plus
 * catalog results and lays them out by tab.
 */
@Composable
fun SearchScreen() {
    val app = LocalApp.current
    val nav = LocalNav.current
    val ui = LocalUi.current
    val library by app.repo.library.collectAsState()
    val me by app.repo.me.collectAsState()
    val player by app.player.state.collectAsState()
    val play = rememberListPlay()

    // Query, tab and genre use rememberSaveable, so they survive configuration changes and
    // navigation back to this screen. Recents use plain remember because they are re-read from the
    // store.
    var query = rememberSaveable { mutableStateOf("") }
    var tab = rememberSaveable { mutableStateOf("All") }
    var genre = rememberSaveable { mutableStateOf<String?>(null) }
    // The initial value is read from app.store.recentSearches once per composition. Later edits go
    // through saveSearch or the remove button, which write both copies.
    var recents = remember { mutableStateOf(app.store.recentSearches) }
    val focusManager = LocalFocusManager.current

    // Early return while the library is null. Every remember below this line is only entered once
    // a library exists.
    val lib = library ?: return
    val catSongs = remember { mutableStateOf(emptyList<CatSong>()) }
    val catSong = remember { mutableStateOf<CatSong?>(null) }
    val catAlbums = remember { mutableStateOf(emptyList<CatAlbum>()) }
    val catAlbum = remember { mutableStateOf<CatAlbum?>(null) }
    val jobs by app.getSongs.jobs.collectAsState()
    val albumProgress by app.getSongs.albums.collectAsState()
    // A catalog song tap sets catSong, which makes the GetSongDialog at the bottom appear.
    val onCatTap = rememberCatTap { catSong.value = it }
    val savedCount = albumProgress.values.count { !it.busy && it.done > 0 }

    // Catalog search, debounced; skipped for short queries and while browsing a genre
    LaunchedEffect(query.value.trim(), genre.value, savedCount) {
        // When any key changes, LaunchedEffect cancels the running block. So the 250 ms delay
        // debounces typing: "ab" followed by "abc" within 250 ms never fetches "ab".
        val q = query.value.trim()
        // Old catalog results are cleared before any early return. A new, too-short or genre-mode
        // query therefore never shows rows from the previous query.
        catSongs.value = emptyList()
        catAlbums.value = emptyList()
        // Queries shorter than 2 characters after trimming, and any active genre, skip the catalog
        // entirely.
        if (q.length < 2 || genre.value != null) return@LaunchedEffect
        delay(250)
        // coroutineScope runs the fetch task as a suspend block. It is cancelled along with the
        // effect when the keys change mid-request.
        coroutineScope(SearchCatalogFetchTask(app, q, catSongs, catAlbums))
    }


    // Normalized, trimmed query used by all local filters. An empty q means nothing has been typed
    // apart from whitespace.
    val q = norm(query.value.trim())
    // A selected genre takes precedence over text: all tracks of that genre are returned unsorted.
    // Otherwise a track matches on title, artist line or album. sortedWith is stable, so library
    // order is kept within each rank.
    val tracks = remember(q, genre.value, lib) {
        if (genre.value != null) lib.tracks.filter { it.genre == genre.value }
        else if (q.isEmpty()) emptyList()
        else lib.tracks.filter {
            // Ranking example for q "love": title "Lovely" ranks 0, "Crazy Love" ranks 1, and a
            // track matching only its album "Love Songs" ranks 2.
            norm(it.title).contains(q)
                    || norm(it.artistLine).contains(q)
                    || norm(it.album).contains(q)
        }.sortedWith(compareBy {
            // title prefix matches first, then title contains, then the rest
            if (norm(it.title).startsWith(q)) 0 else if (norm(it.title).contains(q)) 1 else 2
        })
    }

    val artists = remember(q, lib) {
        if (q.isEmpty()) emptyList()
        else lib.artists.filter { norm(it.name).contains(q) }
            .sortedWith(compareBy { if (norm(it.name).startsWith(q)) 0 else 1 })
    }

    // In genre mode an album is included if any of its tracks has that genre. Otherwise an album
    // matches on its name or artist.
    val albums = remember(q, lib, genre.value) {
        if (genre.value != null) {
            lib.albums.filter { a -> a.tracks.any { it.genre == genre.value } }
        } else {
            if (q.isEmpty()) emptyList()
            else lib.albums.filter {
                norm(it.name).contains(q)
                        || norm(it.artist).contains(q)
            }
        }
    }

    // Playlists come from the user's own data (me), not the library, so they are keyed on me
    // instead of lib.
    val pl = remember(q, me) {
        if (q.isEmpty()) emptyList()
        else me.playlists.filter { norm(it.name).contains(q) }
    }


    // Every section below is added conditionally inside one list. Item keys carry a per-type
    // prefix ("s", "c", "a", "al", "ca", "p") so local and catalog ids cannot collide.
    LazyColumn(
        Modifier
            .fillMaxSize()
            .background(C.bg)
            .statusBarsPadding(),
        contentPadding = PaddingValues(bottom = BottomSpace),
    ) {
        item {
            Spacer(Modifier.height(24.dp))
        }
        item {
            Row(
                Modifier
                    .padding(horizontal = 16.dp)
                    .fillMaxWidth()
                    .height(48.dp)
                    .clip(RoundedCornerShape(6.dp))
                    .background(Color.White)
                    .padding(horizontal = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.Search, null, tint = Color.Black)
                Spacer(Modifier.width(10.dp))
                // The placeholder and the text field share this Box. The placeholder is drawn
                // underneath and only while the field is empty.
                Box(
                    Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    if (query.value.isEmpty()) {
                        Text(
                            if (genre.value != null) "Browsing ${genre.value}" else
                                "What do you want to listen to?",
                            style = T.row.copy(
                                color = Color(0xFF555555),
                                fontWeight = FontWeight.SemiBold
                            ),
                        )
                    }

                    // Typing any non-empty text clears the genre, which leaves genre browsing.
                    // Deleting back to empty does not restore it.
                    BasicTextField(
                        value = query.value,
                        onValueChange = {
                            query.value = it;
                            if (it.isNotEmpty()) genre.value = null
                        },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = T.row.copy(
                            color = Color.Black,
                            fontWeight = FontWeight.SemiBold
                        ),
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                        keyboardActions = KeyboardActions(onSearch = {
                            saveSearch(app, recents, query.value); focusManager.clearFocus()
                        }),
                        singleLine = true,
                        cursorBrush = SolidColor(C.greenPressed),
                    )
                }
                // The clear button resets both query and genre, so it returns the screen to the
                // recents and browse view.
                if (query.value.isNotEmpty() || genre.value != null) IconBtn(
                    Icons.Rounded.Close, "Clear",
                    {
                        query.value = ""; genre.value = null
                    }, tint = Color.Black,
                )
            }
        }

        // Browse / genres — shown until a query is typed
        if (q.isEmpty() && genre.value == null) {
            // Recents first (max 6)
            val recentsList = recents.value
            if (recentsList.isNotEmpty()) {
                item {
                    Spacer(Modifier.height(24.dp))
                    Text(
                        "Recent",
                        Modifier.padding(horizontal = 16.dp),
                        style = T.section
                    )
                }
                // Shows at most 6 of the up to 12 stored recents. Tapping one only sets the query,
                // which switches the screen to results on the next recomposition.
                items(recentsList.take(6)) { rq ->
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .clickable { query.value = rq }
                            .padding(horizontal = 16.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            rq, Modifier.weight(1f), overflow = TextOverflow.Ellipsis, maxLines = 1,
                            style = T.row.copy(fontWeight = FontWeight.SemiBold)
                        )
                        IconBtn(
                            Icons.Rounded.Close, "Remove",
                            {
                                // Removes the first entry equal to rq (case-sensitive) and writes
                                // the shortened list back to the store.
                                recents.value = recents.value - rq
                                app.store.recentSearches = recents.value
                            }, tint = C.text,
                        )
                    }
                }
            }

            item {
                Spacer(Modifier.height(24.dp))
                Text(
                    "Browse all",
                    Modifier.padding(horizontal = 16.dp),
                    style = T.section
                )
                Spacer(Modifier.height(12.dp))
            }
            item {
                // Picking a tile sets the genre. The query stays empty, so the results view shows
                // that genre's tracks and albums.
                GenreGrid(lib) { name ->
                    genre.value = name
                }
            }
            // Stops adding items, so the tabs and result sections are never built in the browse
            // view.
            return@LazyColumn
        }

        // Tabs
        item {
            // These labels are also the tab values compared against tab.value below, so renaming
            // one requires changing those comparisons.
            val tabs = listOf("All", "Songs", "Artists", "Albums", "Playlists")
            LazyRow(
                contentPadding = PaddingValues(16.dp, 14.dp, 16.dp, 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(tabs) { t ->
                    Chip(value = t, label = t, sel = tab.value == t, onSelect = { tab.value = t })
                }
            }
        }

        // "All" shows headed, truncated sections and shelves; the other tabs show full lists.
        val showTop = tab.value == "All"

        // The message appears only when all four local lists and both catalog lists are empty,
        // including catalog results not yet fetched.
        if (tracks.isEmpty() && artists.isEmpty() && albums.isEmpty() && pl.isEmpty() && catSongs.value.isEmpty() && catAlbums.value.isEmpty()) item {
            Text(
                "Nothing found for \"${query.value}\"", Modifier.padding(16.dp),
                style = T.sub
            )
        }

        // Top result
        if (showTop && genre.value == null) {
            // The top result is only the first artist after sorting, and only when its name starts
            // with q. Example: q "ad" with "Adele" first gives a top card; "Brad" alone gives
            // none.
            val top = artists.firstOrNull()?.takeIf { norm(it.name).startsWith(q) }
            top?.let {
                item {
                    Text(
                        "Top result", Modifier.padding(
                            start = 16.dp,
                            top = 12.dp,
                            end = 16.dp,
                            bottom = 8.dp
                        ), style = T.section
                    )
                    Column(
                        Modifier
                            .padding(horizontal = 16.dp)
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(C.elev)
                            .clickable {
                                open(
                                    app,
                                    nav,
                                    query,
                                    recents,
                                    Screen.Artist(top.name)
                                )
                            }
                            .padding(16.dp),
                    ) {
                        Cover(
                            top.art,
                            92.dp,
                            shape = CircleShape,
                            contentDescription = top.name
                        )
                        Spacer(Modifier.height(14.dp))
                        Text(
                            it.name,
                            style = T.hero.copy(fontSize = T.section.fontSize)
                        )
                        Text("Artist", style = T.sub)
                    }
                }
            }
        }

        // Songs
        if ((tab.value == "All" || tab.value == "Songs")) {
            // The heading appears only in the All tab. It is also shown when only catalog songs
            // matched, unless a genre is active.
            if (showTop && (tracks.isNotEmpty() || (genre.value == null && catSongs.value.isNotEmpty()))) item {
                Text(
                    "Songs",
                    Modifier.padding(start = 16.dp, top = 20.dp, end = 16.dp, bottom = 8.dp),
                    style = T.section
                )
            }
            // The All tab previews 4 local songs; the Songs tab caps the list at 300.
            items((if (tab.value == "All") tracks.take(4) else tracks.take(300)),
                key = { "s${it.id}" }) { t ->
                ListRow(
                    t.art,
                    t.title,
                    "${t.artistLine} · ${t.album}",
                    onClick = {
                        playSong(focusManager, app, tracks, query, recents, genre, t)
                    },
                )
            }

            // Catalog songs are hidden while browsing a genre. The cap is 4 in All and 12 in
            // Songs.
            if (genre.value == null) items(
                (if (tab.value == "All") catSongs.value.take(4) else catSongs.value.take(12)),
                key = { "c${it.key}" }) { s ->
                CatSongRow(s, jobs) { focusManager.clearFocus(); onCatTap(s) }
            }
        }

        // Shelves (All tab)
        if (showTop) {
            // With no genre, three shelves are built from the query results. In genre mode q is
            // empty, so only the albums shelf has content.
            if (genre.value == null) {
                shelf(
                    "Artists",
                    artists.take(20)
                ) { a ->
                    Card(a.art, a.name, "Artist", {
                        open(app, nav, query, recents, Screen.Artist(a.name))
                    }, true, a.name, 120.dp)
                }
                // The shelf mixes up to 20 local Album values followed by all catalog albums, and
                // the when dispatches on the runtime type.
                shelf("Albums", albums.take(20) + catAlbums.value) { album ->
                    when (album) {
                        is Album -> {
                            Card(
                                album.art,
                                album.name,
                                album.artist,
                                {
                                    open(
                                        app,
                                        nav,
                                        query,
                                        recents,
                                        Screen.Album(album.key)
                                    )
                                },
                                false,
                                album.key,
                                120.dp
                            )

                        }

                        is CatAlbum -> run {
                            // The progress entry may be null for a catalog album with no tracked
                            // progress; it is passed through as is.
                            val p = albumProgress[album.key]
                            CatAlbumCard(album, p) {
                                focusManager.clearFocus()
                                catAlbum.value = album
                            }
                        }
                    }

                }
                // Playlists are matched by name only, never by genre.
                shelf("Playlists", pl) { p ->
                    Card(
                        p.items.asSequence().mapNotNull { lib.byId[it]?.art }.firstOrNull(),
                        p.name, "Playlist", {
                            open(app, nav, query, recents, Screen.Playlist(p.id))
                        }, false, p.id, 120.dp
                    )
                }

            } else {
                // Genre mode shows up to 30 albums containing that genre.
                shelf("Albums", albums.take(30)) { al ->
                    Card(al.art, al.name, al.artist, {
                        open(
                            app,
                            nav,
                            query,
                            recents,
                            Screen.Album(al.key)
                        )
                    }, false, al.key, 120.dp)
                }
            }
        }

        // Artists list
        if (tab.value == "Artists") items(
            artists,
            key = { "a${it.name}" }) { a ->
            ListRow(
                a.art,
                a.name,
                "Artist",
                round = true,
                onClick = { open(app, nav, query, recents, Screen.Artist(a.name)) },
            )
        }
        // Albums list
        if (tab.value == "Albums") items(
            albums,
            key = { "al${it.key}" }) { al ->
            ListRow(
                al.art,
                al.name,
                "Album · ${al.artist}",
                onClick = { open(app, nav, query, recents, Screen.Album(al.key)) },
            )
        }

        // Catalog albums follow the local albums in the Albums tab, but not while a genre is
        // selected.
        if (tab.value == "Albums" && genre.value == null) items(
            catAlbums.value,
            key = { "ca${it.key}" }) { al ->
            CatAlbumRow(albumProgress[al.key], al, {
                // Clearing focus hides the keyboard before catAlbum opens AlbumDialog.
                focusManager.clearFocus(); catAlbum.value = al
            })
        }


        // Playlists list
        if (tab.value == "Playlists") items(
            pl,
            key = { "p${it.id}" }) { p ->
            ListRow(
                p.items.asSequence().mapNotNull { lib.byId[it]?.art }.firstOrNull(),
                p.name,
                "Playlist",
                onClick = { open(app, nav, query, recents, Screen.Playlist(p.id)) },
            )
        }

    }

    // Dialogs are composed after the LazyColumn and driven only by catSong and catAlbum. The first
    // lambda saves the query and passes s to app.getSongs.get; the second clears catSong, which
    // removes the dialog.
    catSong.value?.let { s ->
        GetSongDialog(
            s, {
                saveSearch(app, recents, query.value)
                app.getSongs.get(s)
            }, { catSong.value = null })
    }

    // The trailing lambda clears catAlbum, the only way this dialog is removed here.
    catAlbum.value?.let { album ->
        AlbumDialog(album) {
            catAlbum.value = null
        }
    }
}

/**
 * Generic row of a 56 dp thumbnail and two ellipsized lines. key defaults to the title and serves
 * as the cover's content description.
 */
@Composable
fun ListRow(
    art: String?,
    title: String,
    sub: String,
    round: Boolean = false,
    key: String? = title,
    liked: Boolean = false,
    active: Boolean = false,
    playing: Boolean = false,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable { onClick() }
            .padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // liked replaces the cover entirely with LikedTile, so art and round are ignored in that
        // case.
        if (liked) LikedTile(56.dp) else Cover(
            art,
            56.dp,
            shape = if (round) CircleShape else RoundedCornerShape(4.dp),
            contentDescription = key
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // active tints the title green whatever the playing value.
            Text(
                title, style = T.row.copy(
                    if (active) C.green else C.text
                ), overflow = TextOverflow.Ellipsis, maxLines = 1
            )
            Text(
                sub, style = T.sub,
                overflow = TextOverflow.Ellipsis, maxLines = 1
            )

        }

        // The playing bars need both active and playing.
        if (active && playing) PlayingBars(true)
    }

}

/**
 * Lays out the first 24 library genres as a two-column grid of colored tiles. With no genres it
 * shows a hint instead, and the caller's onPick is never reachable.
 */
@Composable
private fun GenreGrid(lib: Library, onPick: (String) -> Unit) {
    val genres = lib.genres.take(24)
    if (genres.isEmpty()) {
        Text(
            "Your songs don't have genres in their tags yet.",
            Modifier.padding(16.dp),
            style = T.sub
        )
        return
    }
    Column(
        Modifier.padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // chunked(2) gives full pairs and, for an odd count, a last single. Example: 5 genres give
        // rows of 2, 2 and 1.
        genres.chunked(2).forEach { row ->
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                row.forEach { name ->
                    val art = remember(name, lib) {
                        lib.albums.asSequence()
                            .firstOrNull { a -> a.art != null && a.tracks.any { it.genre == name } }?.art
                    }
                    Box(
                        Modifier
                            .weight(1f)
                            .height(96.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(colorFromKey(name).copy(alpha = 1f))
                            .clickable { onPick(name) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        Text(
                            name,
                            Modifier
                                .padding(16.dp)
                                .width(110.dp),
                            maxLines = 2,
                            style = T.section.copy(fontSize = T.row.fontSize),
                        )
                        // The cover is pinned bottom-end, offset and rotated so it sticks past the
                        // edge. The earlier clip on the Box cuts off the overflow.
                        Cover(
                            art, 64.dp,
                            Modifier
                                .align(Alignment.BottomEnd)
                                .offset(14.dp, 4.dp)
                                .rotate(25f), contentDescription = name
                        )
                    }

                }
                // For a single genre in the last row, an equal-weight spacer keeps that tile at
                // half width instead of full width.
                if (row.size == 1) Spacer(Modifier.weight(1f))
            }
        }
    }
}
