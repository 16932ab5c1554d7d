/*
 * Draws one playlist row of the picker sheet by index. Tapping it adds the ids of all the given
 * songs to that playlist through app.repo.addToPlaylist and then calls close. The subline counts
 * every id in the playlist, including any the library lacks.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Library
import com.branonix.mobile.data.Playlist
import com.branonix.mobile.data.Track

class SheetPlaylistPickerItem(
    private val items: List<Playlist>,
    private val app: BranonixApp,
    private val songs: List<Track>,
    private val close: () -> Unit,
    private val library: Library?,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val p = items[index]
        // Cover is the art of the first playlist track that has one
        val cover = cover@ {
            for (id in p.items) {
                val art = library?.byId?.get(id)?.art
                if (art != null) return@cover art
            }
            null
        }
        ListRow(
            art = cover(),
            title = p.name,
            sub = "${p.items.size} songs",
            key = p.id,
            onClick = {
                app.repo.addToPlaylist(p, songs.map { s -> s.id })
                close()
            },
        )
    }
}
