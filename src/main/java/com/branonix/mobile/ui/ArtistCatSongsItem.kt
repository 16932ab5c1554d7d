/*
 * Builds one row of the artist's catalog songs for a lazy list. It takes the item at the given
 * position as a CatSong, pairs it with a download job from gsJobs and hands both to CatRow, with a
 * tap handler remembered per song.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob

// Row content for the artist's catalog songs: one CatRow per
// song, showing the latest non-cancelled download job for that song.
public class ArtistCatSongsItem(
    private val items: List<Any?>,
    private val tap: (CatSong) -> Unit,
    private val gsJobs: State<List<GetJob>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
            // Every item in items must be a CatSong, or this cast fails.
            val s = items.get(index) as CatSong

            // Takes the last job in list order whose key matches the song and whose state isn't
            // "cancelled". It is null when there is none, so the row shows no job.
            val matchingJob =
                gsJobs.value.findLast { it.key == s.key && it.state != "cancelled" }

            val onTap = remember(tap, s) {
                ArtistCatSongTapAction(
                        tap,
                        s,
                    )
            }
            val onCancel = ArtistNoopAction
            CatRow(
                s,
                matchingJob,
                onTap,
                onCancel,
                null,
            )
    }
}
