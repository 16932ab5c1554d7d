package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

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
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
            val t = items.get(index)
            val current = lp.current == t.id && playingHere
            val playing = lp.playing
            val onPlay = remember(app, songs, index, ctx) {
                val value = ArtistPlayTrackAction(
                    app,
                    songs,
                    index,
                    ctx)
                value
            }
            val onMenu = remember(ui, t) {
                val value_1 = ArtistTrackMenuAction(
                    ui,
                    t)
                value_1
            }
            val onQueue = remember(app, t) {
                val value_2 = ArtistAddToQueueAction(
                    app,
                    t)
                value_2
            }
            TrackRow(
                t = t,
                current = current,
                playing = playing,
                onClick = onPlay,
                onMore = onMenu,
                onQueue = onQueue,
                liked = artistPageState(meDelegate).likes.containsKey(t.id),
            )
    }
}
