package com.branonix.mobile.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusManager

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track

class SearchSearchScreenLambdaInlinedItemsDefaultClosure39x0x8(
  private val items: List<Track>,
  private val lp: ListPlay,
  private val app: BranonixApp,
  private val queryDelegate: MutableState<String>,
  private val focus: FocusManager,
  private val songs: List<Track>,
  private val genreDelegate: MutableState<String?>,
  private val ui: Ui,
  private val recentsDelegate: MutableState<List<String>>,
  private val meDelegate: State<MeView>,
) : @Composable (LazyItemScope, Int) -> Unit { @Composable override fun invoke(it: LazyItemScope, i: Int){
  val t = items[i]
  val isCur = lp.current == t.id && lp.ref == "search"
  val playing = lp.playing
  val onPlay = remember(app, queryDelegate, focus, songs, genreDelegate, t) {
    SearchSearchScreenClosure2x1x8x1x1(t, focus, app, songs, queryDelegate, recentsDelegate, genreDelegate)
  }
  val onOpen = remember(ui, t) { SearchSearchScreenClosure2x1x8x2x1(ui, t) }
  val onMenu = remember(app, t) { SearchSearchScreenClosure2x1x8x3x1(app, t) }
  TrackRow(t, isCur, playing, onClick = onPlay, onMore = onOpen, onQueue = onMenu,
    liked = meDelegate.value.likes.containsKey(t.id))
}}
