package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Artist

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x16(
    private val items: List<Any?>,
    private val app: BranonixApp,
    private val query: MutableState<*>,
    private val nav: Nav,
    private val recents: MutableState<*>,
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
            val artist = items[i] as Artist
            composer.startReplaceGroup(1345031180)
            sourceInformation(composer, "CN(a)*210@12567L31,210@12506L92:Search.kt#xcuxur")
            val art = artist.art
            sourceInformationMarkerStart(composer, 597579322, "CC(remember):Search.kt#9igjgp")
            val invalid = composer.changedInstance(app) or composer.changed(query) or composer.changedInstance(nav) or composer.changedInstance(artist)
            var remembered = composer.rememberedValue()
            if (invalid || remembered === Composer.Empty) {
                remembered = SearchSearchScreenClosure2x1x16x1x1(artist, app, nav, query, recents)
                composer.updateRememberedValue(remembered)
            }
            val face = remembered as () -> Unit
            sourceInformationMarkerEnd(composer)
            ListRow(art, artist.name, "Artist", true, artist.name, false, false, false, face, composer, 3456, 224)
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
