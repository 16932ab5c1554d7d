/*
 * Draws one track row of the search results by index and wires its play, menu and queue actions.
 * Each action is remembered, so a new object is built only when its keys change. The liked flag
 * comes from whether me.value.likes holds the track id.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Me
import com.branonix.mobile.data.Track

class SearchTracksItem(
  private val items: List<Track>,
  private val lp: ListPlay,
  private val app: BranonixApp,
  private val query: MutableState<String>,
  private val focus: FocusManager,
  private val songs: List<Track>,
  private val genre: MutableState<String?>,
  private val ui: Ui,
  private val recents: MutableState<List<String>>,
  private val me: State<Me>,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(it: LazyItemScope, i: Int){
  val t = items[i]
  // A track counts as current only if its id matches and lp.ref is "search", so the same track
  // playing from another list isn't marked here.
  val isCur = lp.current == t.id && lp.ref == "search"
  val playing = lp.playing
  val onPlay = remember(app, query, focus, songs, genre, t) {
    SearchPlayTrackAction(t, focus, app, songs, query, recents, genre)
  }
  val onMore = remember(ui, t) { SearchTrackMenuAction(ui, t) }
  val onQueue = remember(app, t) { SearchAddToQueueAction(app, t) }
  TrackRow(t, isCur, playing, onClick = onPlay, onMore = onMore, onQueue = onQueue,
    liked = me.value.likes.containsKey(t.id))
}}
