/*
 * Draws one catalog album result through CatRow by dressing it as a CatSong, with a subtitle
 * showing progress while a fetch is busy.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.branonix.mobile.data.AlbumProgress
import com.branonix.mobile.data.CatAlbum
import com.branonix.mobile.data.CatSong

import org.json.JSONObject

class SearchCatAlbumsItem(
    private val items: List<CatAlbum>,
    private val focus: FocusManager,
    private val albumProgress: State<Map<String, AlbumProgress>>,
    private val openAlbum: MutableState<CatAlbum?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val album = items[index]
        val prog = albumProgress.value[album.key]
        // Only key, title, artist, cover and explicit come from the album; the rest are blank,
        // zero or an empty JSON object.
        val song = CatSong(album.key, album.title, album.artist, "", album.cover, 0, album.explicit, JSONObject())
        // Collect both args as keys so a new focus or a changed album rebuilds the lambda.
        val onClick = remember(focus, album) { SearchCatAlbumTapAction(focus, album, openAlbum) }
        val onCancel = remember { SearchCatAlbumNoopAction }
        // A null or not-busy prog gives the joined line, with a year of zero or less dropped; busy
        // with done 3 of total 12 gives "Getting 3/12…".
        val meta = if (prog?.busy == true) "Getting ${prog.done}/${prog.total}…"
                   else listOfNotNull("Album", album.year.takeIf { it > 0 }?.toString(), album.artist).joinToString(" · ")
        CatRow(song, null, onGet = onClick, onCancel = onCancel, subtitle = meta)
    }
}
