/*
 * Cancel action for a catalog song row: cancels the job by id, or does nothing when no job exists.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.GetJob

internal class SearchCatSongCancelAction(
    private val job: GetJob?,
    private val app: BranonixApp,
) : () -> Unit {
    override fun invoke() {
        if (job != null) app.getSongs.cancel(job.id)
    }
}
