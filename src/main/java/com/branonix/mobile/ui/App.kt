package com.branonix.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.VolumeUp
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LibraryMusic
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Status
import kotlinx.coroutines.delay

/**
 * Reading any of these outside a matching provider throws. LocalApp is provided in BranonixRoot,
 * but LocalNav and LocalUi only inside Shell, so ConnectScreen must not read them.
 */
val LocalApp = staticCompositionLocalOf<BranonixApp> { error("no app") }
val LocalNav = staticCompositionLocalOf<Nav> { error("no nav") }
val LocalUi = staticCompositionLocalOf<Ui> { error("no ui") }

/** Height reserved at the bottom of scrollable screens so the MiniPlayer,
 *  bottom tabs, and toast never cover content. Provided by `Shell` (which
 *  measures its own bottom chrome) and read via `BottomSpace` below. */
val LocalBottomSpace = compositionLocalOf { 150.dp }

@Composable
fun BranonixRoot() {
    // Throws ClassCastException if the manifest's application class is not BranonixApp.
    val app = LocalContext.current.applicationContext as BranonixApp
    val net by app.net.state.collectAsState()
    CompositionLocalProvider(LocalApp provides app) {
        // Only Unpaired and Removed show ConnectScreen. Moving to either status disposes Shell
        // along with its remembered Nav and Ui, so pairing again starts at Home with every overlay
        // closed.
        if (net.status == Status.Unpaired || net.status == Status.Removed) {
            ConnectScreen(net)
        } else {
            Shell()
        }
    }
}

@Composable
private fun Shell() {
    val app = LocalApp.current
    // remember keeps these across recompositions only, not across activity recreation, which
    // rememberSaveable would survive.
    val nav = remember { Nav() }
    val ui = remember { Ui() }
    // Keyed on Unit, so this runs in this order each time Shell enters composition, including
    // after re-pairing.
    LaunchedEffect(Unit) {
        app.player.connect()
        app.repo.refresh()
        app.connect.start()
    }

    // Measured height (px) of the bottom chrome — toast, connect bar, mini
    // player, tabs. Each scrollable screen pads itself by LocalBottomSpace
    // (provided below): this height plus a margin, never less than 150dp.
    val chromeHeightPx = remember { mutableIntStateOf(0) }
    val density = LocalDensity.current
    // For example, 420px of chrome at density 2.625 is 160dp, plus 16 gives 176dp. Before the
    // first measure the height is 0, giving 16dp, and the 150dp floor applies.
    val measuredBottomSpace = with(density) { chromeHeightPx.intValue.toDp() } + 16.dp

    // LocalBottomSpace is a dynamic local, so a new chrome height recomposes only the screens that
    // read it.
    CompositionLocalProvider(
        LocalNav provides nav,
        LocalUi provides ui,
        LocalBottomSpace provides maxOf(measuredBottomSpace, 150.dp),
    ) {
        // Back closes the innermost overlay first (lyrics, queue, now
        // playing), then pops the nav stack. When nothing is open and the Home
        // tab is at its root, back is left to the system.
        val handle = ui.lyrics || ui.queue || ui.nowPlaying ||
            nav.stacks[nav.tab].size > 1 || nav.tab != 0
        BackHandler(enabled = handle) {
            // Checked in the reverse of drawing order. Lyrics is drawn last and so sits on top,
            // which is why it closes first.
            when {
                ui.lyrics -> ui.lyrics = false
                ui.queue -> ui.queue = false
                ui.nowPlaying -> ui.nowPlaying = false
                else -> nav.back()
            }
        }
        Box(Modifier.fillMaxSize().background(C.bg)) {
            Box(Modifier.fillMaxSize()) {
                // Only the top screen of the current tab is composed. Screens lower in the stack
                // leave composition and lose any remembered state.
                when (val top = nav.top) {
                    Screen.Home -> HomeScreen()
                    Screen.Search -> SearchScreen()
                    Screen.Library -> LibraryScreen()
                    Screen.Settings -> SettingsScreen()
                    Screen.Liked -> LikedPage()
                    Screen.AllSongs -> AllSongsPage()
                    is Screen.Album -> AlbumPage(top.key)
                    is Screen.Artist -> ArtistPage(top.name)
                    is Screen.Playlist -> PlaylistPage(top.id)
                }
            }
            // Bottom chrome pinned to the screen bottom, overlaying the
            // content; its measured height keeps LocalBottomSpace accurate.
            Column(
                Modifier
                    .align(Alignment.BottomCenter)
                    .fillMaxWidth()
                    // A short scrim behind the docked chrome lets the last list
                    // rows fade out instead of cutting off abruptly at the
                    // mini-player edge.
                    .background(
                        Brush.verticalGradient(
                            0f to Color.Transparent,
                            0.35f to C.bg.copy(alpha = 0.85f),
                            1f to C.bg,
                        ),
                    )
                    .onSizeChanged { chromeHeightPx.intValue = it.height }
                    .navigationBarsPadding(),
            ) {
                // Stacks from top to bottom, so the toast appears above the connect bar, the mini
                // player and the tabs.
                Toast()
                ConnectBar()
                MiniPlayer()
                // Create does not switch tabs. It only sets ui.newPlaylist to an empty list.
                BottomTabs(nav) { ui.newPlaylist = emptyList() }
            }
            // Full-takeover overlays, drawn after the content and the chrome so
            // they paint over both. The Sheets come after them so popups opened
            // from the player stay on top.
            AnimatedVisibility(
                visible = ui.nowPlaying,
                enter = slideInVertically(tween(350), initialOffsetY = { it }) + fadeIn(tween(200)),
                exit = slideOutVertically(tween(300), targetOffsetY = { it }) + fadeOut(tween(250)),
            ) { NowPlaying() }
            AnimatedVisibility(
                visible = ui.queue,
                enter = slideInVertically(tween(300), initialOffsetY = { it }),
                exit = slideOutVertically(tween(250), targetOffsetY = { it }),
            ) { QueuePage() }
            AnimatedVisibility(
                visible = ui.lyrics,
                enter = slideInVertically(tween(300), initialOffsetY = { it }),
                exit = slideOutVertically(tween(250), targetOffsetY = { it }),
            ) { LyricsPage() }
            Sheets()
            if (ui.devices) DevicesSheet({ ui.devices = false })
            // Volume flyout for the active device, fading after a beat.
            VolumeOverlay()
        }
    }
}

@Composable
private fun Toast() {
    val app = LocalApp.current
    val msg by app.repo.message.collectAsState()
    // `serial` counts shown messages so the hide timer restarts for each one.
    var shown by remember { mutableStateOf<String?>(null) }
    var serial by remember { mutableIntStateOf(0) }
    LaunchedEffect(msg) {
        if (msg != null) {
            shown = msg
            // The hide timer restarts on each new message. A message at 0s followed by another at
            // 2s stays visible until 4.6s.
            serial++
            // Mark it consumed right away so it is not shown again.
            app.repo.messageShown()
        }
    }
    LaunchedEffect(serial) {
        // The zero check skips the first launch, when no message has been shown yet.
        if (serial != 0) { delay(2600); shown = null }
    }
    AnimatedVisibility(shown != null, enter = fadeIn(), exit = fadeOut()) {
        Box(Modifier.fillMaxWidth().padding(12.dp, 6.dp), contentAlignment = Alignment.Center) {
            Text(
                shown ?: "",
                Modifier.background(Color.White, RoundedCornerShape(8.dp))
                    .padding(16.dp, 12.dp),
                style = T.card.copy(color = Color.Black),
            )
        }
    }
}

/**
 * Volume flyout: the device's icon and name with a level bar, centered over
 * the content; it fades after a beat.
 */
@Composable
private fun BoxScope.VolumeOverlay() {
    val app = LocalApp.current
    val shownState by app.remoteVolume.shown.collectAsState()
    // Keyed on `at` so each fresh volume change restarts the 1.5s hide timer.
    var visible by remember { mutableStateOf(false) }
    LaunchedEffect(shownState?.at) {
        if (shownState != null) {
            visible = true
            delay(1500)
            visible = false
        }
    }
    // Nothing is drawn until a volume change has been shown.
    shownState?.let { s ->
        AnimatedVisibility(
            visible = visible,
            modifier = Modifier.align(Alignment.Center),
            enter = fadeIn(),
            exit = fadeOut(),
        ) {
            Column(
                Modifier
                    .width(260.dp)
                    .background(C.elev2, RoundedCornerShape(12.dp))
                    .padding(18.dp, 16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        deviceIcon(s.kind),
                        null,
                        Modifier.size(20.dp),
                        tint = C.green,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(s.name, maxLines = 1, overflow = TextOverflow.Ellipsis, style = T.card)
                }
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.AutoMirrored.Rounded.VolumeUp,
                        null,
                        Modifier.size(18.dp),
                        tint = C.text,
                    )
                    Spacer(Modifier.width(10.dp))
                    // level is a fraction of the track width, so 0.42 fills 42% of the bar.
                    Box(Modifier.weight(1f).height(4.dp).background(C.grey, RoundedCornerShape(2.dp))) {
                        Box(
                            Modifier.fillMaxWidth(s.level).height(4.dp)
                                .background(C.green, RoundedCornerShape(2.dp)),
                        )
                    }
                    Spacer(Modifier.width(10.dp))
                    // toInt truncates, so a level of 0.425 reads "42" and not "43".
                    Text((s.level * 100).toInt().toString(), Modifier.width(26.dp), style = T.small.copy(color = C.text))
                }
            }
        }
    }
}

@Composable
private fun BottomTabs(nav: Nav, onCreate: () -> Unit) {
    Row(Modifier.fillMaxWidth().height(60.dp).padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        // These indices must match nav.tab. Shell treats tab 0 at the root of its stack as the
        // point where back goes to the system.
        Tab("Home", Icons.Outlined.Home, Icons.Filled.Home, nav.tab == 0) { nav.selectTab(0) }
        Tab("Search", Icons.Outlined.Search, Icons.Filled.Search, nav.tab == 1) { nav.selectTab(1) }
        Tab("Your Library", Icons.Outlined.LibraryMusic, Icons.Filled.LibraryMusic, nav.tab == 2) { nav.selectTab(2) }
        // Passes the same icon twice and on = false, so Create never shows as selected.
        Tab("Create", Icons.Rounded.Add, Icons.Rounded.Add, false, onCreate)
    }
}

/** One bottom-tab button; shows the `active` icon and the bright tint when `on`. */
@Composable
private fun RowScope.Tab(label: String, icon: ImageVector, active: ImageVector, on: Boolean, onClick: () -> Unit) {
    Column(
        Modifier.weight(1f).clickable(onClick = onClick),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        val tint = if (on) C.text else C.sub
        Icon(if (on) active else icon, label, Modifier.size(26.dp), tint = tint)
        Spacer(Modifier.height(3.dp))
        Text(label, style = T.small.copy(color = tint, fontSize = 10.5.sp))
    }
}

/** Bottom inset for scrollable content so it scrolls clear of the bottom
 *  chrome: the chrome height `Shell` measured, never less than 150dp. */
val BottomSpace: Dp
    /**
     * Read at the call site. Outside Shell this yields the 150dp default of LocalBottomSpace.
     */
    @Composable get() = LocalBottomSpace.current
