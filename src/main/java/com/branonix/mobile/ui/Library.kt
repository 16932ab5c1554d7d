/*
 * Shows the user's library by collecting the repository's library, profile and recents flows and
 * turning them into sortable entries: two pinned ones, Liked Songs and All Songs, then one entry
 * per playlist that refInfo can resolve. The sorted entries are drawn in a single
 * LazyVerticalGrid, which has one column in list mode and three in grid mode. Tapping an entry
 * records it through repo.opened, unless it is All Songs, and then navigates to its screen. Play
 * buttons hand the entry's cached track keys to the shared list player. The grid choice persists
 * in app.store, while the sort choice lives in rememberSaveable state.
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
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.List
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.GridView
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material.icons.rounded.SwapVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

/**
 * Your Library: the pinned Liked Songs and All Songs entries followed by the user's playlists,
 * sorted by recents or alphabetically and shown as a list or a grid.
 */
@Composable
fun LibraryScreen() {
    val app = LocalApp.current
    val nav = LocalNav.current
    val ui = LocalUi.current
    val libraryState by app.repo.library.collectAsState()
    val me by app.repo.me.collectAsState()
    // Most-recently-opened order; drives the "recents" sort.
    val recents by app.repo.recents.collectAsState()
    val play = rememberListPlay()
    var sortAlpha by rememberSaveable { mutableStateOf(false) } // false = "recents"
    var grid by remember { mutableStateOf(app.store.libraryGrid) }
    // Until the library flow has a value, the screen emits nothing. The remembered state above is
    // still created first on every composition.
    val library = libraryState ?: return

    // This list is rebuilt only when library, me or recents change, so flipping the sort reuses
    // it. Recent ranks are fixed at -2 for Liked and -1 for All. Each playlist gets its index in
    // recents, or Int.MAX_VALUE if it has never been opened. A playlist whose refInfo is null is
    // skipped.
    val entries = remember(library, me, recents) {
        mutableListOf<Entry>().apply {
            val likedInfo = RefInfo("Liked Songs", "Playlist · ${me.likes.size} songs", null, "liked", Screen.Liked, false, true)
            add(Entry("liked", likedInfo, "Playlists", "", -2, true))
            val allInfo = RefInfo("All Songs", "Playlist · ${library.tracks.size} songs", null, "all", Screen.AllSongs)
            add(Entry("all", allInfo, "Playlists", "", -1, true))
            for (pl in me.playlists) {
                val info = refInfo("playlist:${pl.id}", library, me) ?: continue
                // For example, with recents = ["playlist:b", "playlist:a"], b ranks 0, a ranks 1,
                // and an unopened playlist c ranks Int.MAX_VALUE, so it falls to the end and ties
                // with other unopened playlists by name.
                add(Entry("playlist:${pl.id}", info, "Playlists", pl.name.lowercase(), recents.indexOf("playlist:${pl.id}").let { if (it < 0) Int.MAX_VALUE else it }))
            }
        }
    }
    // The sort keys apply in order. First, pinned entries come before the rest, because false
    // sorts before true. Second, the recents rank applies, but it becomes a constant 0 in
    // alphabetical mode. Third, the lowercase name breaks ties. The pinned entries have an empty
    // sortName. In recents mode, -2 puts Liked before All. In alphabetical mode they tie on every
    // key, and sortedWith is stable, so insertion order still puts Liked first.
    val sorted = entries.sortedWith(compareBy({ !it.pinned }, { if (sortAlpha) 0 else it.recent }, { it.sortName }))

    fun open(entry: Entry) {
        // The All Songs ref is never passed to repo.opened. Its rank is fixed at -1 anyway.
        if (entry.ref != "all") app.repo.opened(entry.ref) // not All Songs
        nav.go(entry.info.screen)
    }

    Column(Modifier.fillMaxSize().background(C.bg).statusBarsPadding()) {
        // Header — settings + title + "+" new playlist.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(34.dp).clip(CircleShape).background(C.green).clickable { nav.go(Screen.Settings) },
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.Settings, "Settings", Modifier.size(20.dp), tint = Color.Black) }
            Spacer(Modifier.width(12.dp))
            Text("Your Library", style = T.page, modifier = Modifier.weight(1f))
            IconBtn(Icons.Rounded.Add, "Create playlist", { ui.newPlaylist = emptyList() })
        }
        Spacer(Modifier.height(8.dp))

        // Sort (Recents ⇄ Alphabetical) + grid toggle.
        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Row(
                Modifier.clickable { sortAlpha = !sortAlpha }.padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icons.Rounded.SwapVert, null, Modifier.size(18.dp), tint = C.text)
                Spacer(Modifier.width(6.dp))
                Text(if (sortAlpha) "Alphabetical" else "Recents", style = T.card)
            }
            Spacer(Modifier.weight(1f))
            // Every toggle is also written to app.store.libraryGrid, which seeds the grid state
            // when the screen is next composed.
            IconBtn(
                if (grid) Icons.AutoMirrored.Rounded.List else Icons.Rounded.GridView,
                if (grid) "List view" else "Grid view", { grid = !grid; app.store.libraryGrid = grid }, size = 20.dp,
            )
        }

        // List mode is a one-column grid, so both layouts share one lazy container and one key
        // scheme. The padding and spacing below drop to zero in that mode, letting rows span the
        // full width.
        val cols = if (grid) GridCells.Fixed(3) else GridCells.Fixed(1)
        LazyVerticalGrid(
            columns = cols,
            contentPadding = PaddingValues(
                start = if (grid) 16.dp else 0.dp, end = if (grid) 16.dp else 0.dp,
                bottom = BottomSpace,
            ),
            verticalArrangement = Arrangement.spacedBy(if (grid) 16.dp else 0.dp),
            horizontalArrangement = Arrangement.spacedBy(if (grid) 12.dp else 0.dp),
        ) {
            // Items are keyed by ref, so per-item state follows an entry when a sort change moves
            // it.
            items(sorted, key = { it.ref }) { e ->
                val context = LocalContext.current
                // Track keys are looked up in the collection cache for every entry except All
                // Songs, which gets an empty list.
                val collection = if (e.ref == "all") emptyList() else LocalCollectionCache.current.trackKeysFor(context, app.repo, e.ref)
                // An entry is highlighted when the player's current source is this same ref.
                val active = e.ref == play.source
                Box(Modifier.clickable { open(e) }) {
                    // The grid subtitle joins the entry's sub with its capitalised kind. For
                    // example, Liked Songs with three likes reads "Playlist · 3 songs · Liked".
                    if (grid) CollectionCard(e.info, collection, false, active, play.playing, "${e.info.sub} · ${e.info.kind.replaceFirstChar { it.uppercase() }}", null, { open(e) }, { play.play(collection, e.ref) }, null)
                    else if (e.ref == "all") AllSongsRow(e.info.sub, active, play.playing) { open(e) }
                    else CollectionRow(e.info, collection, e.info.sub, false, active, play.playing, { open(e) }, { play.play(collection, e.ref) }, null)
                }
            }
            if (sorted.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) { EmptyState(Modifier.padding(20.dp), "Nothing here yet.") }
        }
    }
}

/** "All Songs" list row's artwork: a green gradient tile with a white music note. */
@Composable
fun AllSongsTile(modifier: Modifier) {
    // A diagonal gradient runs from a fixed dark green to C.green. The note icon takes 42% of the
    // tile's size, so it scales with whatever modifier size the caller passes.
    Box(
        modifier.clip(RoundedCornerShape(4.dp)).background(Brush.linearGradient(listOf(Color(0xFF0E6B3A), C.green))),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Rounded.MusicNote, null, Modifier.fillMaxSize(0.42f), tint = Color.White) }
}

/**
 * Draws the list-mode row for All Songs, using the gradient tile in place of collection artwork.
 * It takes no track list and offers no play button, only the click callback.
 */
@Composable
private fun AllSongsRow(sub: String, active: Boolean, playing: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        AllSongsTile(Modifier.size(56.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text("All Songs", maxLines = 1, style = T.row.copy(color = if (active) C.green else C.text))
            Text(sub, maxLines = 1, style = T.sub)
        }
        // Playing bars appear only while this entry is the active source and playback is running.
        // An active but paused entry shows just the green title.
        if (active && playing) PlayingBars(true)
    }
}
