/*
 * Composables that show catalog songs and albums as rows, cards and dialogs, and that work out
 * each status line, badge and action button from a CatSong or CatAlbum together with an optional
 * GetJob or AlbumProgress. Every cover goes through WebCover, which draws the same clipped square
 * whether an image URL exists or not. AlbumDialog reads the album-progress map and the job list
 * from app.getSongs as Compose state, loads the album detail once for each album key, and starts
 * or cancels the whole album through getAlbum and cancelAlbum. rememberCatTap sends a tap either
 * to the player, when the song's libId resolves in the library, or to the caller's confirmation,
 * which GetSongDialog can show; its confirm button calls onGet and then onClose.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.SubcomposeAsyncImage
import com.branonix.mobile.data.AlbumDetail
import com.branonix.mobile.data.AlbumProgress
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob
import com.branonix.mobile.player.PlayContext

// Get Songs catalog UI: cover tiles for songs and albums, the per-album sheet,
// and the "Get this song" / "Get album" confirmations.

@Composable
private fun WebCover(url: String?, size: Dp) {
    val shape = RoundedCornerShape(4.dp)
    // The placeholder box and the image share one modifier, so both fill the same clipped square
    // of the given size; a null url shows a music-note icon and starts no image load.
    val m = Modifier.size(size).clip(shape).background(C.elev2)
    if (url == null) Box(m, contentAlignment = Alignment.Center) {
        Icon(Icons.Rounded.MusicNote, null, tint = C.sub)
    }
    else SubcomposeAsyncImage(model = url, contentDescription = null, modifier = m,
        contentScale = ContentScale.Crop)
}

// Catalog song row: cover, title and a status line, with a right-side action:
// saving → progress + ✕; in the library or done → a check; anything else → a
// download button (tapping the row also starts it).
@Composable
fun CatRow(
    s: CatSong,
    job: GetJob?,
    onGet: () -> Unit,
    onCancel: () -> Unit,
    subtitle: String? = null,
) {
    val state = job?.state
    // A non-null libId outranks any job state. With no job, status is null. Any state that is not
    // in the map, or not an error or done, falls through to the Downloading text: state
    // "downloading" with percent 42 gives "Downloading 42%", and with a null percent gives
    // "Downloading…".
    val status = if (s.libId != null) "In your library" else when {
        job == null -> null
        job.state == "error" -> "Couldn't get it"
        job.state == "done" -> "In your library"
        else -> mapOf("queued" to "Waiting…", "finding" to "Finding it…", "saving" to "Saving…")[job.state]
            ?: ("Downloading" + (job.percent?.let { " $it%" } ?: "…"))
    }
    // The caller's subtitle is shown only when there is no status, which means no job and no
    // libId. Otherwise the line falls back to artist · duration.
    val subText = status ?: subtitle ?: (s.artist + " · " + fmtTime(s.duration))
    // The row can be tapped when the job is missing or not busy, except when a job is "done" while
    // libId is still null. In that case tapping is off, so onGet cannot run again for a song that
    // has just been saved.
    Row(verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier.fillMaxWidth()
            .clickable(enabled = (job == null || !job.busy) && (state != "done" || s.libId != null),
                onClick = onGet)
            .padding(horizontal = 16.dp, vertical = 6.dp)
    ) {
        WebCover(s.cover, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(s.title, style = T.row, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (s.explicit) {
                    // Explicit badge before the status line.
                    Box(Modifier.size(15.dp).background(C.sub, RoundedCornerShape(2.dp)),
                        contentAlignment = Alignment.Center) {
                        Text("E", style = T.small.copy(
                            color = Color.Black, fontSize = 9.sp))
                    }
                    Spacer(Modifier.width(5.dp))
                }
                // The text colour follows the same order as the status text: library first, then
                // error, then done, then any other job versus no job.
                Text(subText, style = T.sub.copy(color =
                    if (s.libId != null) C.green
                    else when (state) {
                        "error" -> Color(0xFFF3727F)
                        "done" -> C.green
                        else -> if (job == null) C.sub else C.text
                    }
                ), maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // A busy job is checked first, so the cancel button appears even when libId is set; the
        // check icon appears only when nothing is in progress.
        if (job != null && job.busy) {
            IconBtn(Icons.Rounded.Close, "Cancel", onCancel, tint = C.sub, size = 22.dp)
        } else if (state == "done" || s.libId != null) {
            Icon(Icons.Rounded.CheckCircle, "In your library",
                Modifier.padding(12.dp).size(22.dp), C.green)
        } else {
            IconBtn(Icons.Rounded.Download, "Get this song", onGet,
                tint = C.sub, size = 22.dp)
        }
    }
}

@Composable
fun CatSongCard(s: CatSong, job: GetJob?, onClick: () -> Unit) {
    // While a job is busy, the round badge shows the bare percent number, or 0 when percent is
    // null, instead of an icon.
    val saving = job != null && job.busy
    Column(Modifier.width(140.dp).clickable(onClick = onClick)) {
        Box {
            WebCover(s.cover, 140.dp)
            val badgeColor = if (saving) C.green else Color.Black.copy(alpha = 0.72f)
            Box(Modifier.align(Alignment.BottomEnd).padding(6.dp).size(28.dp)
                .background(badgeColor, RoundedCornerShape(14.dp)),
                contentAlignment = Alignment.Center) {
                if (saving) {
                    val p = job?.percent ?: 0
                    Text("$p", style = T.small.copy(
                        color = Color.Black, fontSize = 10.sp))
                } else {
                    // The card counts as already had when the song has a libId or its job finished
                    // as "done".
                    val have = s.libId != null || job?.state == "done"
                    Icon(if (have) Icons.Rounded.CheckCircle else Icons.Rounded.Download, null,
                        Modifier.size(16.dp), if (have) C.green else Color.White)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(s.title, style = T.card, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        Text(s.artist, style = T.sub.copy(fontSize = 12.5.sp), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}

@Composable
fun CatAlbumCard(a: CatAlbum, progress: AlbumProgress?, onClick: () -> Unit) {
    Column(Modifier.width(120.dp).clickable(onClick = onClick)) {
        Box {
            WebCover(a.cover, 120.dp)
            // The pill text exists only while the album progress is busy, for example "3/12" with
            // 3 done out of 12. In every other case the badge falls back to an icon.
            val pill = when {
                progress != null && progress.busy -> "${progress.done}/${progress.total}"
                else -> null
            }
            Box(Modifier.align(Alignment.BottomEnd).padding(6.dp).height(26.dp)
                .background(if (progress != null && progress.busy)
                    C.green else Color.Black.copy(alpha = 0.72f),
                    RoundedCornerShape(13.dp)).padding(horizontal = 7.dp),
                contentAlignment = Alignment.Center) {
                if (pill != null) {
                    Text(pill, style = T.small.copy(
                        color = Color.Black, fontSize = 11.sp))
                } else {
                    // The check shows as soon as at least one song is done, even when the album is
                    // only partly fetched; with no progress, or zero done, the download icon
                    // shows.
                    Icon(if (progress != null && progress.done > 0) Icons.Rounded.CheckCircle
                        else Icons.Rounded.Download, null, Modifier.size(16.dp),
                        if (progress != null && progress.done > 0) C.green else Color.White)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        Text(a.title, style = T.card, maxLines = 2,
            overflow = TextOverflow.Ellipsis)
        // A null, zero or negative year is dropped, so year 0 with artist "X" shows just "X".
        val year = a.year?.takeIf { it > 0 }?.toString()
        Text(listOfNotNull(year, a.artist).joinToString(" · "),
            style = T.sub.copy(fontSize = 12.5.sp), maxLines = 1,
            overflow = TextOverflow.Ellipsis)
    }
}

// Per-album sheet: load the album's songs, show which ones you have, and get the rest.
@Composable
fun AlbumDialog(a: CatAlbum, onClose: () -> Unit) {
    val app = LocalApp.current
    // Both values start as null: the song list shows a loading text until one of them is filled
    // in.
    var detail by remember { mutableStateOf<AlbumDetail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The album progress map is keyed by album key and read with a.key; both flows recompose the
    // dialog on every update.
    val albums by app.getSongs.albums.collectAsState()
    val jobs by app.getSongs.jobs.collectAsState()
    val progress = albums[a.key]
    // Keyed on a.key, so the load runs again only when the album changes. A thrown error's message
    // replaces the song list, and a null message gives an empty error line.
    LaunchedEffect(a.key) {
        runCatching { app.getSongs.album(a.key) }
            .onSuccess { detail = it }
            .onFailure { error = it.message }
    }
    // Copied to a local val so the delegated state can be smart-cast below.
    val loaded = detail
    // Remaining count, derived so it refreshes as songs finish.
    val remaining = loaded?.songs?.count {
        // A song counts when you don't have it and its most recent job for that key, cancelled
        // ones included, is not "done". Example: 10 songs, 4 had and 2 with finished jobs leaves
        // 4.
        !it.have && (jobs.lastOrNull { j -> j.key == it.key }?.state != "done")
    } ?: 0

    // The confirm slot holds Cancel while the album is busy, Get album once the songs are loaded
    // and some remain, and nothing otherwise.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            if (progress != null && progress.busy) {
                TextButton(onClick = { app.getSongs.cancelAlbum(a.key) }) { Text("Cancel") }
            } else if (loaded != null && remaining > 0) {
                TextButton(onClick = { app.getSongs.getAlbum(a.key) }) {
                    Text("Get album ($remaining songs)", color = C.green)
                }
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Close") } },
        title = { Text(a.title, style = T.section, maxLines = 2,
            overflow = TextOverflow.Ellipsis) },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    WebCover(a.cover, 72.dp)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text(a.artist, style = T.row, maxLines = 1)
                        val year = a.year?.takeIf { it > 0 }?.toString()
                        // The loaded list's size is used once it exists; before loading finishes,
                        // the catalog's track count stands in.
                        val t = loaded?.songs?.let { "${it.size} songs" }
                            ?: "${a.tracks} songs"
                        Text(listOfNotNull(year, t).joinToString(" · "),
                            style = T.sub)
                        if (loaded != null) {
                            val have = loaded.songs.count { it.have }
                            Text("You have $have", style = T.sub)
                        }
                    }
                }
                Spacer(Modifier.height(12.dp))
                when {
                    // An error takes priority over both loading and the list; the elvis is needed
                    // because the delegated var can't be smart-cast.
                    error != null -> Text(error ?: "", style = T.sub.copy(
                        color = Color(0xFFF3727F)))
                    loaded == null -> Text("Loading the songs…", style = T.sub)
                    else -> Column(Modifier.heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState())) {
                        loaded.songs.forEach { s ->
                            // Latest non-cancelled job for this song, by key.
                            val j = jobs.lastOrNull { it.key == s.key && it.state != "cancelled" }
                            Row(Modifier.fillMaxWidth().padding(vertical = 5.dp),
                                verticalAlignment = Alignment.CenterVertically) {
                                Text("${s.trackNo}", Modifier.width(26.dp),
                                    style = T.sub)
                                Text(s.title, Modifier.weight(1f),
                                    style = T.row.copy(
                                        color = if (s.have) C.sub else C.text,
                                        fontSize = 14.sp),
                                    maxLines = 1, overflow = TextOverflow.Ellipsis)
                                when {
                                    // The indicator order per song is: had or done gives a check,
                                    // error gives "Not found", busy gives progress, and anything
                                    // else gives the duration.
                                    s.have || j?.state == "done" ->
                                        Icon(Icons.Rounded.CheckCircle, "In your library",
                                            Modifier.size(16.dp), C.green)
                                    j?.state == "error" -> Text("Not found",
                                        style = T.small.copy(Color(0xFFF3727F)))
                                    // A percent appears only in the "downloading" state, with 0
                                    // when it is null; other busy states show an ellipsis.
                                    j != null && j.busy -> Text(
                                        if (j.state == "downloading") "${j.percent ?: 0}%"
                                        else "…", style = T.small)
                                    else -> Text(fmtTime(s.duration),
                                        style = T.small)
                                }
                            }
                        }
                    }
                }
                if (progress != null && progress.busy) {
                    // The number counts the song being fetched now, after the done and failed
                    // ones: done 3, failed 1, total 10 reads "Getting 5 of 10".
                    Text("Getting ${progress.done + progress.failed + 1}" +
                        " of ${progress.total}… (about 20 seconds a song)",
                        Modifier.padding(top = 10.dp), style = T.sub)
                }
            }
        },
        containerColor = C.elev,
    )
}

// Recommendation row: cover, title and artist, with progress while saving or an
// Add button otherwise.
@Composable
fun RecRow(s: CatSong, job: GetJob?, onTap: () -> Unit, onAdd: () -> Unit) {
    // Tapping the row calls onTap, while the Add pill has its own clickable that calls onAdd.
    Row(Modifier.fillMaxWidth().clickable(onClick = onTap)
            .padding(start = 16.dp, top = 6.dp, end = 12.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        WebCover(s.cover, 48.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(s.title, style = T.row, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
            Text(s.artist, style = T.sub, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // Progress appears only for a busy job; otherwise Add shows whether or not the song
        // already has a libId or a finished job.
        if (job != null && job.busy) {
            Text(if (job.state == "downloading") "${job.percent ?: 0}%" else "Getting…",
                style = T.small)
        } else {
            Box(Modifier.height(32.dp).clip(RoundedCornerShape(16.dp))
                .background(Color.Transparent)
                .border(1.dp, C.sub, RoundedCornerShape(16.dp))
                .clickable(onClick = onAdd).padding(horizontal = 14.dp),
                contentAlignment = Alignment.Center) {
                Text("Add", style = T.card)
            }
        }
    }
}

// Play a catalog song if it's already in the library, else hand it to the
// "Get this song" confirmation.
@Composable
fun rememberCatTap(onAsk: (CatSong) -> Unit): (CatSong) -> Unit {
    val app = LocalApp.current
    // The lambda is rebuilt only when app or onAsk changes, so a caller that passes a new onAsk on
    // each recomposition gets a new lambda each time.
    return remember(app, onAsk) {
        { s: CatSong ->
            val own = s.libId?.let { app.repo.library.value?.byId?.get(it) }
            // The owned track plays alone, as a one-item queue starting at index 0, under a
            // "search" play context.
            if (own != null) app.player.play(listOf(own), 0, PlayContext("search", own.title, "search"))
            else onAsk(s)
        }
    }
}

// "Get this song?" confirmation — cover, title, artist, album, duration.
@Composable
fun GetSongDialog(s: CatSong, onGet: () -> Unit, onClose: () -> Unit) {
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = { TextButton(onClick = { onGet(); onClose() }) { Text("Get this song") } },
        dismissButton = { TextButton(onClick = onClose) { Text("Cancel") } },
        title = { Text("Get this song?") },
        text = {
            Column {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    WebCover(s.cover, 84.dp)
                    Spacer(Modifier.width(14.dp))
                    Column {
                        Text(s.title, style = T.row, maxLines = 2,
                            overflow = TextOverflow.Ellipsis)
                        Text(s.artist, style = T.sub, maxLines = 1)
                        // A blank album name leaves out the album line altogether.
                        if (s.album.isNotBlank()) Text(s.album,
                            style = T.sub, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                        // The explicit marker is appended to the duration, as in "3:41 ·
                        // Explicit".
                        Text(fmtTime(s.duration) +
                            if (s.explicit) " · Explicit" else "",
                            style = T.sub)
                    }
                }
                Spacer(Modifier.height(14.dp))
                Text("Your PC finds it on YouTube (the official audio when there is one, " +
                    "otherwise a lyric video) and saves it to your music. Then it plays here.",
                    style = T.sub.copy(fontSize = 13.sp))
            }
        },
        containerColor = C.elev,
    )
}
