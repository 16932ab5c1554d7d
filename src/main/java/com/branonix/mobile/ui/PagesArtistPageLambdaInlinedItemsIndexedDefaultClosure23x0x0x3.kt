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

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.PlayContext

// Compiled itemsIndexed row content for the artist's track list: one TrackRow
// per track, with remembered play, menu and add-to-queue handlers.
public class PagesArtistPageLambdaInlinedItemsIndexedDefaultClosure23x0x0x3(
    private val items: List<Track>,
    // Current track id and playing flag used for the row highlight.
    private val lp: ListPlay,
    // Whether playback is running from this page.
    private val playingHere: Boolean,
    private val app: BranonixApp,
    private val songs: List<Track>,
    private val ctx: PlayContext,
    private val ui: Ui,
    // Delegate of the state that holds the user's likes.
    private val meDelegate: State<*>,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        sourceInformation(composer,"CN(it)214@10668L26:LazyDsl.kt#428nma")

        var dirty: Int
        if ((changed and 6) == 0) {
            dirty = changed or (if (composer.changed(scope)) 4 else 2)
        } else {
            dirty = changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        if (composer.shouldExecute((dirty and 0x93) != 0x92, dirty and 1)) {
            if (isTraceInProgress()) { traceEventStart(2039820996,dirty,-1,"androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)") }

            val t = items.get(index)
            composer.startReplaceGroup(1091196775)
            sourceInformation(composer,"CN(i,t)*327@18108L34,327@18144L42,328@18208L68,327@18049L264:Pages.kt#xcuxur")
            val current = lp.current == t.id && playingHere
            val playing = lp.playing
            sourceInformationMarkerStart(composer, 173748886, "CC(remember):Pages.kt#9igjgp")
            val slot0 = composer.changedInstance(app)
            val slot1 = composer.changedInstance(songs)
            val slot2 = (((dirty and 0x70) xor 0x30) > 32 && composer.changed(index)) || ((dirty and 0x30) == 32)
            val slot3 = composer.changed(ctx)
            var onPlay = composer.rememberedValue()
            if ((((slot0 or slot1) or slot2) or slot3) || (onPlay == Composer.Empty)) {
                val value = ArtistPlayTrackAction(
                    app,
                    songs,
                    index,
                    ctx)
                composer.updateRememberedValue(value)
                onPlay = value
            }
            onPlay as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 173750046, "CC(remember):Pages.kt#9igjgp")
            val slot0_1 = composer.changed(ui)
            val slot1_1 = composer.changedInstance(t)
            var onMenu = composer.rememberedValue()
            if (((slot0_1 or slot1_1)) || (onMenu == Composer.Empty)) {
                val value_1 = ArtistTrackMenuAction(
                    ui,
                    t)
                composer.updateRememberedValue(value_1)
                onMenu = value_1
            }
            onMenu as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            sourceInformationMarkerStart(composer, 173752120, "CC(remember):Pages.kt#9igjgp")
            val slot0_2 = composer.changedInstance(app)
            val slot1_2 = composer.changedInstance(t)
            var onQueue = composer.rememberedValue()
            if (((slot0_2 or slot1_2)) || (onQueue == Composer.Empty)) {
                val value_2 = ArtistAddToQueueAction(
                    app,
                    t)
                composer.updateRememberedValue(value_2)
                onQueue = value_2
            }
            onQueue as (() -> Unit)
            sourceInformationMarkerEnd(composer)
            TrackRow(
                t = t,
                current = current,
                playing = playing,
                onPlay = onPlay,
                onMenu = onMenu,
                onAddToQueue = onQueue,
                compact = false,
                onCollectToggle = null,
                collected = artistPageState(meDelegate).likes.containsKey(t.id),
                onAddToPlaylist = null,
                composer = composer,
                changed = Track.`$stable`,
                default = 704,
            )
            composer.endReplaceGroup()

            if (isTraceInProgress()) { traceEventEnd() }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
