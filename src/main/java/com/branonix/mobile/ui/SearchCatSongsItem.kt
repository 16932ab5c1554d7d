/*
 * Draws one catalog song result with CatRow, pairing it with its latest fetch job so the row
 * receives that job and a way to cancel it.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob

class SearchCatSongsItem(
    private val items: List<Any?>,
    private val focus: FocusManager,
    private val catTap: (CatSong) -> Unit,
    private val app: BranonixApp,
    private val gsJobs: State<List<GetJob>>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        with(scope) {
            val song = items[i] as CatSong
            // Latest job for this song that was not cancelled
            var job: GetJob? = null
            // Each match overwrites job, so the last non-cancelled match in list order wins; with
            // no match job stays null.
            for (gsJob in gsJobs.value) {
                if (gsJob.key == song.key && gsJob.state != "cancelled") {
                    job = gsJob
                }
            }
            val onTap = remember(focus, catTap, song) {
                SearchCatSongTapAction(focus, catTap, song)
            }
            // Keyed on job, so a new or vanished job gives a fresh cancel action; with a null job
            // it does nothing.
            val onCancel = remember(job, app) {
                SearchCatSongCancelAction(job, app)
            }
            CatRow(song, job, onTap, onCancel, null)
        }
    }
}
