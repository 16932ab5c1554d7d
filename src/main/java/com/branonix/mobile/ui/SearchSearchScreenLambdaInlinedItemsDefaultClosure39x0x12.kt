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
import androidx.compose.ui.focus.FocusManager

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.CatSong
import com.branonix.mobile.data.GetJob

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x12(
    private val items: List<Any?>,
    private val focus: FocusManager,
    private val catTap: (Any?) -> Any?,
    private val app: BranonixApp,
    private val gsJobs: State<List<GetJob>>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, i: Int, composer: Composer, changed: Int) {
        var dirty = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(i)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            }
            val song = items[i] as CatSong
            composer.startReplaceGroup(-1189653147)
            sourceInformation(composer, "CN(c)*194@11258L33,194@11304L43,194@11235L113:Search.kt#xcuxur")
            // Latest job for this song that was not cancelled
            var job: GetJob? = null
            for (gsJob in gsJobs.value) {
                if (gsJob.key == song.key && gsJob.state != "cancelled") {
                    job = gsJob
                }
            }
            sourceInformationMarkerStart(composer, -2116582413, "CC(remember):Search.kt#9igjgp")
            val invalid = composer.changedInstance(focus) or composer.changed(
                catTap
            ) or composer.changedInstance(song)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = SearchSearchScreenClosure2x1x10x1x1(focus, catTap, song)
                composer.updateRememberedValue(remembered)
            }
            val onTap = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, -2116580931, "CC(remember):Search.kt#9igjgp")
            val invalid2 = composer.changed(job) or composer.changedInstance(app)
            var remembered2 = composer.rememberedValue()
            if (invalid2 || remembered2 === Composer.Empty) {
                remembered2 = SearchSearchScreenClosure2x1x10x2x1(job, app)
                composer.updateRememberedValue(remembered2)
            }
            val onCancel = remembered2 as () -> Unit
            sourceInformationMarkerEnd(composer)
            CatRow(song, job, onTap, onCancel, null, composer, 0, 16)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
                return
            }
            return
        }
        composer.skipToGroupEnd()
    }
}
