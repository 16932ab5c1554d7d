package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Me
import com.branonix.mobile.data.Track
import com.branonix.mobile.player.PlayContext

// Row content for the artist's track list: one TrackRow
// per track, with remembered play, menu and add-to-queue handlers.
public class ArtistTracksItem(
    private val items: List<Track>,
    // Current track id and playing flag used for the row highlight.
    private val lp: ListPlay,
    // Whether playback is running from this page.
    private val playingHere: Boolean,
    private val app: BranonixApp,
    private val songs: List<Track>,
    private val ctx: PlayContext,
    private val ui: Ui,
    // The state that holds the user's likes.
    private val me: State<Me>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable override fun invoke(scope: LazyItemScope, index: Int) {
            val t = items.get(index)
            // Both must hold, so the same track playing from another page is not highlighted.
            val current = lp.current == t.id && playingHere
            // The same playing flag goes to every row. Only current picks the row that shows it.
            val playing = lp.playing
            // The index goes into songs, so items and songs must share positions.
            val onPlay = remember(app, songs, index, ctx) {
                ArtistPlayTrackAction(
                    app,
                    songs,
                    index,
                    ctx)
            }
            val onMenu = remember(ui, t) {
                ArtistTrackMenuAction(
                    ui,
                    t)
            }
            val onQueue = remember(app, t) {
                ArtistAddToQueueAction(
                    app,
                    t)
            }
            // A track counts as liked when its id is a key in the likes map.
            TrackRow(
                t = t,
                current = current,
                playing = playing,
                onClick = onPlay,
                onMore = onMenu,
                onQueue = onQueue,
                liked = me.value.likes.containsKey(t.id),
            )
    }
}
