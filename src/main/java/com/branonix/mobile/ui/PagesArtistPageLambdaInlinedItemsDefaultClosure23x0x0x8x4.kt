package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob

// Compiled items row content for the artist's catalog songs: one CatRow per
// song, showing the latest non-cancelled download job for that song.
public class PagesArtistPageLambdaInlinedItemsDefaultClosure23x0x0x8x4(
    private val items: List<Any?>,
    private val tap: (CatSong) -> Unit,
    private val gsJobsDelegate: State<List<GetJob>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(
            composer,
            "CN(it)178@8834L22:LazyDsl.kt#428nma",
        )

        var dirty: Int
        if ((changed and 6) == 0) {
            dirty =
                changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }

            val s = items.get(index) as CatSong
            composer.startReplaceGroup(1216660818)
            sourceInformation(
                composer,
                "CN(s)*342@19652L10,342@19675L2,342@19568L110:Pages.kt#xcuxur",
            )

            val matchingJob =
                artistPageJobs(
                    gsJobsDelegate,
                ).findLast { it.key == s.key && it.state != "cancelled" }

            sourceInformationMarkerStart(
                composer,
                2117459693,
                "CC(remember):Pages.kt#9igjgp",
            )
            val changedTap =
                composer.changed(tap) or
                    composer.changedInstance(s)
            var onTap = composer.rememberedValue()
            if (changedTap || onTap == Composer.Empty) {
                val tapAction = ArtistCatSongTapAction(
                        tap,
                        s,
                    )
                composer.updateRememberedValue(tapAction)
                onTap = tapAction
            }
            onTap as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(
                composer,
                2117460421,
                "CC(remember):Pages.kt#9igjgp",
            )
            var onInfo = composer.rememberedValue()
            if (onInfo == Composer.Empty) {
                onInfo = ArtistNoopAction
                composer.updateRememberedValue(onInfo)
            }
            onInfo as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            CatRow(
                s,
                matchingJob,
                onTap,
                onInfo,
                null,
                composer,
                3072,
                16,
            )
            composer.endReplaceGroup()

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
