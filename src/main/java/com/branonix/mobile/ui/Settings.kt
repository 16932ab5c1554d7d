/*
 * Draws the settings screen as one lazy list whose content depends on the saved page state. With
 * no page, it shows a search field and the filtered category rows; a category id shows that
 * category's rows; "pc" hands the whole screen to ConnectionPage. Values come from flows collected
 * as state, so rows redraw when the connection, library, update or player state changes. The data
 * saver switch and the address list read the store directly and keep their own copies. Section,
 * InfoRow and PillButton are public and are also used by SettingsParts.
 */
package com.branonix.mobile.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.automirrored.rounded.KeyboardArrowRight
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.DataSaverOn
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.LibraryMusic
import androidx.compose.material.icons.rounded.Public
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material.icons.rounded.VpnLock
import androidx.compose.material.icons.rounded.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.branonix.mobile.BuildConfig
import com.branonix.mobile.data.Address
import com.branonix.mobile.data.ConnState
import com.branonix.mobile.data.Status
import kotlinx.coroutines.launch
// The texts and rows of this screen.
import com.branonix.mobile.ui.SettingsParts as S

/** The settings' categories; the search matches their title, line and keywords. */
private val categories = listOf(
    SettingsCategory(
        "pc", Icons.Rounded.Computer, "Connection", "Your PC, its addresses and pairing",
        "pc computer connect reconnect address addresses wifi wi-fi tailscale internet pair unpair",
    ),
    SettingsCategory(
        "playback", Icons.Rounded.DataSaverOn, "Playback", "Data saver and streaming quality",
        "data saver mobile data streaming quality opus sound audio",
    ),
    SettingsCategory(
        "music", Icons.Rounded.LibraryMusic, "Library", "Your music on your PC",
        "your music library songs albums artists playlists refresh reload sync",
    ),
    SettingsCategory(
        "about", Icons.Rounded.Info, "About", "Version, updates and website",
        "about version build update updates check website help what's new",
    ),
)

/** Settings: the categories (searchable); a category opens its own page. */
@Composable
fun SettingsScreen() {
    // LocalApp, LocalNav and LocalUi must be provided by an enclosing composition; every service
    // below is reached through app.
    val app = LocalApp.current
    val nav = LocalNav.current
    val ui = LocalUi.current
    val scope = rememberCoroutineScope()
    // Each collectAsState subscription recomposes the screen on a new value, so the rows below
    // always read the latest state.
    val net by app.net.state.collectAsState()
    val library by app.repo.library.collectAsState()
    val me by app.repo.me.collectAsState()
    val loading by app.repo.loading.collectAsState()
    val update by app.updater.state.collectAsState()
    val player by app.player.state.collectAsState()
    // query and page are saveable, so the search text and the open category survive recreation;
    // dataSaver is only remembered.
    var query by rememberSaveable { mutableStateOf("") }
    var page by rememberSaveable { mutableStateOf<String?>(null) }
    // Seeded from the store on first composition; the store isn't observed, so the switch writes
    // both this state and the store.
    var dataSaver by remember { mutableStateOf(app.store.dataSaver) }

    // Back closes an open category first; the player's overlays keep their own Back.
    BackHandler(page != null && !ui.nowPlaying && !ui.queue && !ui.lyrics) { page = null }
    // This check comes after the BackHandler is registered, so system Back still closes the
    // Connection page; the early return leaves the lazy list out entirely.
    if (page == "pc") {
        ConnectionPage { page = null }
        return
    }
    // Null at the top level and for any page id not in categories; in both cases the title falls
    // back to "Settings".
    val category = categories.firstOrNull { it.id == page }

    LazyColumn(
        Modifier.fillMaxSize().background(C.bg).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = BottomSpace),
    ) {
        // The back arrow closes an open category first and calls nav.back() only from the top
        // level.
        item { PageTitle(category?.title ?: "Settings") { if (page != null) page = null else nav.back() } }
        when (page) {
            null -> {
                item { SettingsSearch(query) { query = it } }
                // Splits the trimmed, lowercased query on runs of whitespace. An empty query
                // yields no words, and all() over no words is true, so every category shows.
                val words = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
                // Each word must appear as a substring of the lowercased title, line and keywords.
                // Example: "wifi data" matches nothing, since only Connection holds "wifi" and
                // only Playback holds "data", so the noMatch row shows.
                val shown = categories.filter { c ->
                    words.all { "${c.title} ${c.sub} ${c.keywords}".lowercase().contains(it) }
                }
                if (shown.isEmpty()) item(content = S.noMatch)
                // Category ids serve as lazy keys, so they must stay unique across categories.
                items(shown, key = { it.id }) { c ->
                    CategoryRow(c, if (c.id == "pc") pcLine(net) else c.sub) { page = c.id }
                    // The Reconnect pill shows under the Connection row only while the status is
                    // Offline; it runs in the screen's coroutine scope.
                    if (c.id == "pc" && net.status == Status.Offline) PillButton(
                        "Reconnect", { scope.launch(block = SettingsPcRowReconnectAction(app)) },
                        Modifier.padding(start = 52.dp),
                    )
                }
            }
            "playback" -> {
                item(content = S.dataSaverSection)
                item {
                    InfoRow(
                        "Stream smaller files",
                        "Your PC sends each song as a small Opus file: far less data. A change applies from the next song.",
                    ) {
                        Switch(
                            dataSaver,
                            {
                                // Updates local state for the redraw and persists the choice to
                                // the store. The player is told only when a library is loaded;
                                // with a null library, dataSaverChanged isn't called.
                                dataSaver = it
                                app.store.dataSaver = it
                                library?.let { l -> app.player.dataSaverChanged(l.byId) }
                            },
                            colors = SwitchDefaults.colors(
                                checkedThumbColor = Color.White, checkedTrackColor = C.green,
                                uncheckedThumbColor = C.sub, uncheckedTrackColor = C.grey,
                                uncheckedBorderColor = Color.Transparent,
                            ),
                        )
                    }
                }
                item(content = S.streamingQualitySection)
                item {
                    // Branch order matters: a switched-off saver wins; next, a connected PC that
                    // isn't ready shows Original; any other case, including an offline PC, shows
                    // Opus.
                    when {
                        !dataSaver -> InfoRow("Original", "Songs stream exactly as they are on your PC.")
                        net.status == Status.Connected && !net.dataSaverReady ->
                            InfoRow("Original", "Your PC can't make smaller files yet, so songs stream as they are.")
                        else -> InfoRow("Data saver (Opus)", "Your PC turns each song into a small Opus file before sending it.")
                    }
                    // Shown only while the player has a current song; player.opus picks which of
                    // the two texts describes it.
                    if (player.current != null) InfoRow(
                        "Playing now",
                        if (player.opus) "The song playing now streams as a small Opus file."
                        else "The song playing now streams as the original file.",
                    )
                }
            }
            "music" -> {
                item(content = S.yourMusicSection)
                item {
                    // Copied to a local val because a delegated property can't be smart cast, and
                    // the null checks below need one.
                    val l = library
                    InfoRow(
                        if (l == null) "Not loaded yet" else "${l.tracks.size} songs",
                        if (l == null) "Your music loads from your PC."
                        else "${l.albums.size} albums · ${l.artists.size} artists · ${me.playlists.size} playlists",
                    )
                    // While repo loading is true the button is disabled and relabelled, so a
                    // second refresh can't be started from here.
                    PillButton(if (loading) "Refreshing…" else "Refresh from your PC", { app.repo.refresh() }, enabled = !loading)
                }
            }
            "about" -> {
                item(content = S.versionSection)
                item {
                    InfoRow(
                        "Branonix ${BuildConfig.VERSION_NAME}",
                        "Build ${BuildConfig.VERSION_CODE}" + when {
                            update.checking -> " · Checking for updates…"
                            update.versionName != null -> " · An update is ready on your PC"
                            update.checkedAt > 0 -> " · You have the latest version"
                            else -> ""
                        },
                    )
                    UpdateBanner(Modifier.padding(horizontal = 16.dp, vertical = 6.dp))
                    // Disabled and relabelled while update.checking is true. The check runs in the
                    // remembered coroutine scope, which is cancelled when the screen leaves
                    // composition.
                    PillButton(
                        if (update.checking) "Checking…" else "Check for updates",
                        { scope.launch(block = SettingsCheckUpdatesAction(app)) },
                        enabled = !update.checking,
                    )
                }
                item(content = S.websiteSection)
                item(content = S.websiteRow)
            }
        }
    }
}

/** The Connection page: the PC and its state, reconnect and unpair; the addresses, added and removed. */
@Composable
private fun ConnectionPage(onBack: () -> Unit) {
    val app = LocalApp.current
    val scope = rememberCoroutineScope()
    val net by app.net.state.collectAsState()
    var changes by remember { mutableIntStateOf(0) }
    // The store isn't observable: read again after each change here and each new connection state;
    // listed in the order they're tried.
    val addresses = remember(net, changes) { app.store.addresses.sortedBy { app.net.order(it.kind) } }
    // Both dialog flags are only remembered, so an open dialog doesn't survive recreation.
    var adding by remember { mutableStateOf(false) }
    var unpairing by remember { mutableStateOf(false) }

    LazyColumn(
        Modifier.fillMaxSize().background(C.bg).statusBarsPadding(),
        contentPadding = PaddingValues(bottom = BottomSpace),
    ) {
        item { PageTitle("Connection", onBack) }
        item(content = S.yourPcSection)
        item {
            InfoRow(pcName(net), pcLine(net))
            // Disabled and relabelled while the status is Connecting, so taps can't stack
            // reconnects.
            PillButton(
                if (net.status == Status.Connecting) "Connecting…" else "Reconnect",
                { scope.launch(block = SettingsConnectionReconnectAction(app)) },
                enabled = net.status != Status.Connecting,
            )
            // Only opens the confirm dialog; nothing is unpaired until its confirm button is
            // pressed.
            PillButton("Unpair this phone", { unpairing = true })
        }
        item(content = S.addressesSection)
        item(content = S.addressesHint)
        // Keyed by url, so urls must be unique within the list.
        items(addresses, key = { it.url }) { a ->
            AddressRow(a, a.url == net.address?.url, addresses.size > 1) {
                // Bumps changes after the removal, so addresses is read again from the store.
                app.net.removeAddress(a)
                changes++
            }
        }
        item { PillButton("Add an address", { adding = true }) }
    }

    // A non-null result from addAddress counts as success: the dialog closes and the list reloads.
    // On null, the dialog stays open and shows its error.
    if (adding) AddAddressDialog({ adding = false }) { text ->
        (app.net.addAddress(text) != null).also { if (it) { adding = false; changes++ } }
    }
    // Confirm closes the dialog before calling app.net.forget(); dismissing or Cancel only closes
    // it.
    if (unpairing) AlertDialog(
        onDismissRequest = { unpairing = false },
        confirmButton = {
            TextButton({ unpairing = false; app.net.forget() }, content = S.unpairButtonLabel)
        },
        dismissButton = { TextButton({ unpairing = false }, content = S.unpairCancelButtonLabel) },
        title = S.unpairTitle,
        text = S.unpairMessage,
        containerColor = C.elev,
        shape = RoundedCornerShape(12.dp),
    )
}

/** Asks for an address; [onAdd] says whether it was one. */
@Composable
private fun AddAddressDialog(onDismiss: () -> Unit, onAdd: (String) -> Boolean) {
    // text and wrong live only while the dialog is shown, so reopening it starts empty.
    var text by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Add is disabled while text is blank. A rejected add sets wrong, which stays until the next
    // edit.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton({ wrong = !onAdd(text) }, enabled = text.isNotBlank(), content = S.addButtonLabel)
        },
        dismissButton = { TextButton(onDismiss, content = S.addCancelButtonLabel) },
        title = S.addAddressTitle,
        text = {
            Column {
                // Each edit is trimmed before it's stored, so leading or trailing spaces never
                // reach onAdd, and any edit clears the error.
                Field(text, { text = it.trim(); wrong = false }, "Address", "192.168.1.20:7747 or https://…")
                if (wrong) Text(
                    "That isn't an address. Try one like 192.168.1.20:7747.",
                    Modifier.padding(top = 8.dp),
                    style = T.sub.copy(color = C.red),
                )
            }
        },
        containerColor = C.elev,
        shape = RoundedCornerShape(12.dp),
    )
}

/**
 * An empty or whitespace-only name shows as "Your PC".
 */
private fun pcName(net: ConnState): String = net.pcName.ifBlank { "Your PC" }

/** The PC's name and where the connection stands. */
private fun pcLine(net: ConnState): String = when (net.status) {
    // With a null address the line ends at the name; otherwise the address label is appended after
    // "over".
    Status.Connected -> "Connected to ${pcName(net)}" + (net.address?.let { " over ${it.label}" } ?: "")
    Status.Connecting -> "Connecting to ${pcName(net)}…"
    // A non-null net.error replaces the default text; statuses other than the three listed read
    // "Not connected".
    Status.Offline -> net.error ?: "Can't reach ${pcName(net)}."
    else -> "Not connected"
}

/** A page's title with a back button. */
@Composable
private fun PageTitle(title: String, onBack: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(start = 4.dp, top = 8.dp, end = 16.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    IconBtn(Icons.AutoMirrored.Rounded.ArrowBack, "Back", onBack)
    Spacer(Modifier.width(4.dp))
    Text(title, style = T.page)
}

/** The settings search field. */
@Composable
private fun SettingsSearch(query: String, onChange: (String) -> Unit) = Row(
    Modifier.padding(horizontal = 16.dp, vertical = 8.dp).fillMaxWidth().height(44.dp)
        .clip(RoundedCornerShape(6.dp)).background(C.elev2).padding(start = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(Icons.Rounded.Search, null, tint = C.sub)
    Spacer(Modifier.width(10.dp))
    // The placeholder is drawn under the field in the same Box and shows only while query is
    // empty.
    Box(Modifier.weight(1f)) {
        if (query.isEmpty()) Text("Search settings", style = T.row.copy(color = C.dim))
        BasicTextField(
            query, onChange, Modifier.fillMaxWidth(), singleLine = true,
            textStyle = T.row, cursorBrush = SolidColor(C.green),
        )
    }
    // The clear button appears only when there is text, and it clears through the same onChange as
    // typing.
    if (query.isNotEmpty()) IconBtn(Icons.Rounded.Close, "Clear", { onChange("") }, tint = C.sub, size = 20.dp)
}

/** One category: its icon, title and [sub] line; opens its page. */
@Composable
private fun CategoryRow(c: SettingsCategory, sub: String, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Icon(c.icon, null, Modifier.size(24.dp), tint = C.sub)
    Spacer(Modifier.width(16.dp))
    Column(Modifier.weight(1f)) {
        Text(c.title, style = T.row)
        // The line is capped at two lines and ellipsized, so long connection errors can't stretch
        // the row.
        Text(sub, style = T.sub, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
    Icon(Icons.AutoMirrored.Rounded.KeyboardArrowRight, null, tint = C.dim)
}

/** One address: its kind's icon and label, its URL and whether it's in use; [removable] shows the remove button. */
@Composable
private fun AddressRow(a: Address, inUse: Boolean, removable: Boolean, onRemove: () -> Unit) = Row(
    Modifier.fillMaxWidth().padding(start = 16.dp, top = 4.dp, bottom = 4.dp, end = 4.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // Any kind other than "wifi" or "tailscale" gets the Public icon.
    val icon = when (a.kind) { "wifi" -> Icons.Rounded.Wifi; "tailscale" -> Icons.Rounded.VpnLock; else -> Icons.Rounded.Public }
    Icon(icon, null, Modifier.size(22.dp), tint = if (inUse) C.green else C.sub)
    Spacer(Modifier.width(16.dp))
    Column(Modifier.weight(1f)) {
        // The in-use address gets the " · In use" suffix and a different colour than the others.
        Text(a.label + if (inUse) " · In use" else "", style = T.row.copy(color = if (inUse) C.green else C.text))
        Text(a.url, style = T.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
    // The remove button's description includes the url, so each button can be told apart.
    if (removable) IconBtn(Icons.Rounded.Close, "Remove ${a.url}", onRemove, tint = C.sub, size = 20.dp)
}

/** A settings section's heading. */
@Composable
fun Section(title: String) = Text(
    title,
    Modifier.padding(start = 16.dp, top = 24.dp, end = 16.dp, bottom = 6.dp),
    style = T.section,
)

/** A setting's title and explanation, with an optional control at its end. */
@Composable
fun InfoRow(title: String, sub: String, end: (@Composable () -> Unit)? = null) = Row(
    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    Column(Modifier.weight(1f)) {
        Text(title, style = T.row)
        Text(sub, style = T.sub)
    }
    // The spacer is added only with a control, so rows without one give their text the full width.
    if (end != null) { Spacer(Modifier.width(12.dp)); end() }
}

/** An outlined pill-shaped button. */
@Composable
fun PillButton(text: String, onClick: () -> Unit, modifier: Modifier = Modifier, enabled: Boolean = true) = Box(
    modifier.padding(horizontal = 16.dp, vertical = 6.dp).height(36.dp).clip(CircleShape)
        .border(1.dp, if (enabled) C.sub else C.grey, CircleShape)
        .clickable(enabled = enabled, onClick = onClick).padding(horizontal = 18.dp),
    contentAlignment = Alignment.Center,
) {
    // The text colour changes with enabled, in step with the border colour above.
    Text(text, style = T.card.copy(color = if (enabled) C.text else C.dim))
}
