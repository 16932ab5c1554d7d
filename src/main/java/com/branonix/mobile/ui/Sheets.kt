/*
 * Shows the track "..." menu, the playlist picker, the new-playlist name dialog and a playlist's
 * own menu as Compose sheets and dialogs. Sheets reads three nullable fields on the shared UI
 * state, and each one that is set shows its sheet or dialog; dismissing clears that field again.
 * The flows chain through that state: a track menu sets pickPlaylistFor, the picker sets
 * newPlaylist, and the name dialog calls createPlaylist. Each action sets the next field before
 * clearing its own, so the next surface appears on the following recomposition. PlaylistMenu keeps
 * its own remembered flags and swaps its sheet for a rename or delete dialog.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.PlaylistAdd
import androidx.compose.material.icons.automirrored.rounded.QueueMusic
import androidx.compose.material.icons.rounded.AddCircleOutline
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Album
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Edit
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RemoveCircleOutline
import androidx.compose.material.icons.rounded.SkipNext
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branonix.mobile.data.Playlist
import com.branonix.mobile.data.Track

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun Sheets() {
    val app = LocalApp.current
    val ui = LocalUi.current
    val nav = LocalNav.current
    // Collecting both flows as state makes the sheets recompose when likes, playlists or the
    // library change, so labels such as the like toggle stay current while a sheet is open.
    val me by app.repo.me.collectAsState()
    val library by app.repo.library.collectAsState()

    // "..." menu for a track.
    ui.menuFor?.let { track ->
        val close = { ui.menuFor = null }
        ModalBottomSheet(onDismissRequest = close, containerColor = C.elev, dragHandle = null) {
            Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
                Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    Cover(track.art, 52.dp, key = track.albumKey)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(track.title, style = T.row, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        Text("${track.artistLine} · ${track.album}", style = T.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                // Liked status is a key lookup in the likes map, so the row flips between add and
                // remove after toggleLike updates that flow.
                val liked = me.likes.containsKey(track.id)
                MenuItem(
                    icon = if (liked) Icons.Rounded.CheckCircle else Icons.Rounded.AddCircleOutline,
                    text = if (liked) "Remove from Liked Songs" else "Add to Liked Songs",
                    tint = if (liked) C.green else C.sub,
                ) { app.repo.toggleLike(track); close() }
                MenuItem(Icons.AutoMirrored.Rounded.PlaylistAdd, "Add to playlist") {
                    // This is set before close(), which clears only menuFor, so the picker sheet
                    // takes over on the next recomposition.
                    ui.pickPlaylistFor = listOf(track)
                    close()
                }
                // Removal from the playlist the menu was opened for, if that playlist is still there.
                ui.menuPlaylist?.let { pid ->
                    me.playlists.firstOrNull { it.id == pid }?.let { playlist ->
                        MenuItem(
                            Icons.Rounded.RemoveCircleOutline,
                            "Remove from this playlist",
                        ) {
                            app.repo.removeFromPlaylist(playlist, track.id)
                            close()
                        }
                    }
                }
                MenuItem(Icons.AutoMirrored.Rounded.QueueMusic, "Add to queue") {
                    app.player.addToQueue(listOf(track))
                    app.repo.say("Added to queue")
                    close()
                }
                MenuItem(Icons.Rounded.SkipNext, "Play next") {
                    app.player.playNext(listOf(track))
                    app.repo.say("Plays next")
                    close()
                }
                MenuItem(Icons.Rounded.Album, "Go to album") {
                    // Both overlays are cleared before navigating so the album screen is not left
                    // hidden under the now-playing or queue view.
                    ui.nowPlaying = false; ui.queue = false
                    app.repo.opened("album:${track.albumKey}")
                    nav.go(Screen.Album(track.albumKey))
                    close()
                }
                // At most four artist rows are shown. With one artist the label is "Go to artist";
                // with, say, five artists the first four each get a "Go to <name>" row.
                track.artists.take(4).forEach { artist ->
                    MenuItem(
                        Icons.Rounded.Person,
                        if (track.artists.size == 1) "Go to artist" else "Go to $artist",
                    ) {
                        ui.nowPlaying = false; ui.queue = false
                        app.repo.opened("artist:$artist")
                        nav.go(Screen.Artist(artist))
                        close()
                    }
                }
            }
        }
    }

    // Choosing which playlist the tracks are added to.
    ui.pickPlaylistFor?.let { tracks ->
        val close = { ui.pickPlaylistFor = null }
        ModalBottomSheet(onDismissRequest = close, containerColor = C.elev) {
            Column(Modifier.navigationBarsPadding()) {
                Text(
                    "Add to playlist", style = T.section,
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                )
                MenuItem(Icons.Rounded.Add, "New playlist") {
                    ui.newPlaylist = tracks
                    close()
                }
                val lib = library
                LazyColumn(Modifier.padding(bottom = 16.dp)) {
                    // Newest-looking playlists come first by descending id. The id doubles as the
                    // LazyColumn key, and Compose requires those keys to be unique.
                    val lists = me.playlists.sortedByDescending { it.id }
                    // "Already added" is only worked out for a single track; with several tracks
                    // it is always false. The row stays clickable either way and still calls
                    // addToPlaylist with every track id.
                    items(lists, key = { it.id }) { p ->
                        val already = tracks.size == 1 && p.items.contains(tracks[0].id)
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    app.repo.addToPlaylist(p, tracks.map { it.id })
                                    close()
                                }
                                .padding(horizontal = 16.dp, vertical = 10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // Cover art comes from the first track in the playlist found in the
                            // loaded library that has art; with no library loaded, lib is null and
                            // cover returns null.
                            Cover(p.cover(lib?.byId), 48.dp, shape = RoundedCornerShape(6.dp),
                                key = "playlist:${p.id}")
                            Spacer(Modifier.width(12.dp))
                            Column {
                                Text(
                                    p.name, style = T.row,
                                    color = if (already) C.muted else C.text,
                                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                                )
                                // The count is pluralised by hand: 1 gives "1 song", while 0 or 3
                                // give "0 songs" and "3 songs".
                                Text(
                                    (if (already) "Already added" else "Playlist") +
                                        " · ${p.items.size} song${if (p.items.size == 1) "" else "s"}",
                                    style = T.sub,
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // Creating a playlist — also fires when tracks were passed (with add).
    ui.newPlaylist?.let { tracks ->
        val suggested = "My Playlist #${me.playlists.size + 1}"
        // The suggestion counts existing playlists, so with two playlists it offers "My Playlist
        // #3", whether or not that name is already taken. newPlaylist is cleared only inside
        // createPlaylist's callback, so the dialog stays up until the repository reports the new
        // id.
        NameDialog(
            title = "Give your playlist a name",
            initial = suggested,
            confirm = "Create",
            onDismiss = { ui.newPlaylist = null },
            onDone = { name ->
                app.repo.createPlaylist(name, tracks.map { it.id }) { id ->
                    // With tracks this is "create then add" — stay where we are.
                    // Bare "New playlist" goes to the playlist you just made.
                    ui.newPlaylist = null
                    // An empty list means the dialog was opened without tracks, so the user is
                    // taken to the new playlist; with tracks they stay put and get a confirmation
                    // message.
                    if (tracks.isEmpty()) {
                        app.repo.opened("playlist:$id")
                        nav.go(Screen.Playlist(id))
                    } else {
                        app.repo.say("Added to $name")
                    }
                }
            },
        )
    }
}

/**
 * Renders one full-width clickable row of icon and label; the icon has no content description, so
 * its text is the row's only label.
 */
@Composable
fun MenuItem(
    icon: ImageVector,
    text: String,
    tint: Color = C.sub,
    onClick: () -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(icon, null, tint = tint)
        Spacer(Modifier.width(16.dp))
        Text(text, style = T.row)
    }
}

/**
 * Asks for a name and returns it through onDone after trimming. Input is cut to 100 characters as
 * typed, and a blank or whitespace-only entry such as "   " falls back to initial, so onDone never
 * gets an empty string. Because the text state is remembered without a key, a later change to
 * initial does not reset what the user has typed.
 */
@Composable
fun NameDialog(
    title: String,
    initial: String,
    confirm: String,
    onDismiss: () -> Unit,
    onDone: (String) -> Unit,
) {
    var text by remember { mutableStateOf(initial) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, style = T.section) },
        text = {
            Field(text, { text = it.take(100) }, "Name", initial)
        },
        confirmButton = {
            TextButton(onClick = { onDone(text.trim().ifBlank { initial }) }) {
                Text(confirm, color = C.green)
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        containerColor = C.elev,
        shape = RoundedCornerShape(12.dp),
    )
}

/**
 * Shows a playlist's sheet of actions. Choosing Rename or Delete sets a remembered flag, and on
 * the next recomposition the early returns below show that dialog instead of the sheet. Dismissing
 * either dialog calls onClose rather than going back to the sheet, so the whole menu closes.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PlaylistMenu(p: Playlist, onClose: () -> Unit) {
    val app = LocalApp.current
    val nav = LocalNav.current
    val ui = LocalUi.current
    var renaming by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    if (renaming) {
        NameDialog(
            "Rename playlist", initial = p.name, confirm = "Save",
            onDismiss = onClose,
            onDone = { app.repo.renamePlaylist(p, it); onClose() },
        )
        // Returning here keeps the sheet from composing on top of the rename dialog.
        return
    }
    if (deleting) {
        AlertDialog(
            onDismissRequest = onClose,
            title = { Text("Delete ${p.name}?", style = T.section) },
            text = { Text(
                "The playlist is removed from every device on your account.",
                style = T.body,
            ) },
            confirmButton = {
                TextButton(onClick = {
                    app.repo.deletePlaylist(p); onClose(); nav.back()
                }) { Text("Delete", color = C.red) }
            },
            dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
            containerColor = C.elev,
        )
        // Returning here keeps the sheet from composing on top of the delete dialog. Confirming
        // the delete calls deletePlaylist, then onClose, then nav.back().
        return
    }
    ModalBottomSheet(onDismissRequest = onClose, containerColor = C.elev) {
        Column(Modifier.navigationBarsPadding().padding(bottom = 12.dp)) {
            Text(p.name, style = T.section,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            MenuItem(Icons.AutoMirrored.Rounded.QueueMusic, "Add to queue") {
                // Inside a click handler the library is read once from the flow's current value
                // instead of being collected. Ids not found in the library are dropped, and a null
                // library queues an empty list.
                val byId = app.repo.library.value?.byId
                val tracks = p.items.mapNotNull { byId?.get(it) }
                app.player.addToQueue(tracks)
                app.repo.say("Added to queue")
                onClose()
            }
            // Only the flag changes here; the sheet stays until recomposition hands over to the
            // rename dialog.
            MenuItem(Icons.Rounded.Edit, "Rename") { renaming = true }
            MenuItem(Icons.Rounded.Delete, "Delete playlist") { deleting = true }
            Spacer(Modifier.height(4.dp))
        }
    }
}

/** A playlist's cover art: the art of its first track that has one. */
fun Playlist.cover(byId: Map<String, Track>?): String? = items.firstNotNullOfOrNull { byId?.get(it)?.art }
