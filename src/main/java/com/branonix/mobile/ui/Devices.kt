/*
 * Shows where playback is when it isn't on this phone, and lets the user move it. elsewhere finds
 * that device, checking the cast target first and otherwise asking Connect. ConnectBar shows it as
 * a strip that can be tapped or swiped away. DevicesSheet lists this phone and then every device
 * in Connect's table. A dismissed bar is remembered in one top-level state, keyed by device and
 * track, which the drag handler sets through setBarDismissed.
 */
package com.branonix.mobile.ui

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Computer
import androidx.compose.material.icons.rounded.Devices
import androidx.compose.material.icons.rounded.PhoneAndroid
import androidx.compose.material.icons.rounded.Speaker
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.player.Device
import kotlin.math.abs
import kotlin.math.roundToInt

/** The icon of a device kind: the PC, a cast speaker, a phone. */
fun deviceIcon(kind: String): ImageVector = when (kind) {
    "pc" -> Icons.Rounded.Computer
    "cast" -> Icons.Rounded.Speaker
    "phone" -> Icons.Rounded.PhoneAndroid
    else -> Icons.Rounded.Devices
}

/** Where playback is, when not on this phone: the cast target (as its device row when the table
 *  has it) or the active remote device; null when this phone plays. */
private fun elsewhere(app: BranonixApp, devices: List<Device>, playingHere: Boolean): Device? {
    // With no cast running, the answer is whatever connect.active picks from the table for the
    // given playingHere flag.
    val cast = app.player.casting ?: return app.connect.active(devices, playingHere)
    // Casting wins over any remote device. If the table has no row for the cast id, a Device is
    // built from the cast's id and name with kind "cast", so callers always get a row to show.
    return devices.firstOrNull { it.id == cast.id }
        ?: Device(cast.id, cast.name, "cast", "", null)
}

/** The bar the user last swiped away (device and track): it stays hidden until something else plays. */
private val barDismissed = mutableStateOf<String?>(null)
/**
 * Only the stored key is hidden. ConnectBar compares it against its current device-and-track key,
 * so a change of either brings the bar back.
 */
internal fun setBarDismissed(key: String) { barDismissed.value = key }

/** What plays on another device; a tap opens the devices sheet, a swipe puts the bar away. */
@Composable
fun ConnectBar() {
    val app = LocalApp.current
    val ui = LocalUi.current
    val devices by app.connect.devices.collectAsState()
    val st by app.player.state.collectAsState()
    val cast = app.player.casting
    // playingHere is true only when nothing is cast and the local player is playing. The bar draws
    // nothing when no other device has playback.
    val d = elsewhere(app, devices, cast == null && st.playing) ?: return
    // A cast reports its own playing flag. A remote device counts as playing only when its last
    // state says so, and a missing state counts as paused.
    val playing = if (cast != null) cast.playing else d.state?.playing == true
    // For example, device "pc1" on track "t9" gives "pc1:t9". A null track is joined as the text
    // "null", so the key still changes once a track appears.
    val key = d.id + ":" + (cast?.track ?: d.state?.track)
    if (barDismissed.value == key) return
    val density = LocalDensity.current
    // Dismiss thresholds: 120dp sideways or 36dp down, converted to pixels for the drag handler.
    val far = with(density) { 120.dp.toPx() }
    val down = with(density) { 36.dp.toPx() }
    // Keyed on the bar's key, so a new device or track starts the bar back at rest.
    val dx = remember(key) { mutableFloatStateOf(0f) }
    val dy = remember(key) { mutableFloatStateOf(0f) }
    // The offset ignores upward drags, since dy is clamped at 0. Alpha fades with sideways
    // distance: at dx equal to far it is 1 − 0.5 = 0.5, and it stops at 0.2 from 1.6 × far onward.
    // pointerInput restarts its handler when the key changes. The outer padding comes before the
    // clip, so the rounded background sits inside it. A tap opens the devices sheet.
    Row(
        Modifier
            .fillMaxWidth()
            .offset { IntOffset(dx.floatValue.roundToInt(), dy.floatValue.coerceAtLeast(0f).roundToInt()) }
            .graphicsLayer { alpha = (1f - abs(dx.floatValue) / (far * 2)).coerceIn(0.2f, 1f) }
            .pointerInput(key, ConnectBarDismissDragHandler(far, down, key, dx, dy))
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .clip(RoundedCornerShape(6.dp))
            .background(C.elev2)
            .clickable { ui.devices = true }
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon matches the device's kind, and the label says Playing or Paused by the flag
        // worked out above.
        Icon(deviceIcon(d.kind), null, Modifier.size(16.dp), tint = C.green)
        Spacer(Modifier.width(8.dp))
        Text(
            (if (playing) "Playing on " else "Paused on ") + d.name,
            style = T.small.copy(color = C.green), maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/** This phone and every other device; choosing one moves playback there. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DevicesSheet(onClose: () -> Unit) {
    val app = LocalApp.current
    val devices by app.connect.devices.collectAsState()
    val st by app.player.state.collectAsState()
    val lib by app.repo.library.collectAsState()
    val cast = app.player.casting
    // Uses the same rule as ConnectBar, so the sheet marks the same device the bar names. Null
    // means this phone has playback.
    val current = elsewhere(app, devices, cast == null && st.playing)
    ModalBottomSheet(onDismissRequest = onClose, containerColor = C.elev) {
        Column(Modifier.navigationBarsPadding().padding(bottom = 16.dp)) {
            // The phone row below is always shown first. It is green when current is null. Tapping
            // it takes over from the current device only when there is one, and the sheet closes
            // either way.
            Text("Devices", style = T.section, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
            // This phone: takes back whatever plays elsewhere.
            DeviceRow(
                "phone", "This phone", Build.MODEL ?: "Phone", current == null,
            ) { if (current != null) app.connect.takeOver(current); onClose() }
            // The title is looked up in the library by the device's reported track id. It stays
            // null when the library isn't loaded or lacks the id.
            devices.forEach { d ->
                val title = d.state?.track?.let { lib?.byId?.get(it)?.title }
                // The first case that holds wins. A playing device with a known title shows that
                // title; otherwise the model shows if it has one; otherwise a default for the kind
                // does.
                val sub = when {
                    d.state?.playing == true && title != null -> "Playing $title"
                    d.model.isNotBlank() -> d.model
                    d.kind == "pc" -> "Your PC"
                    d.kind == "cast" -> "Cast speaker"
                    else -> "Phone"
                }
                // Tapping the device that already has playback only closes the sheet. Any other
                // device gets playback through sendTo.
                DeviceRow(d.kind, d.name, sub, current?.id == d.id) {
                    if (current?.id != d.id) app.connect.sendTo(d)
                    onClose()
                }
            }
            // The phone row stays above this message, so the sheet is never blank.
            if (devices.isEmpty()) Text(
                "No other devices right now.", style = T.sub,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            )
        }
    }
}

/** One device: its icon, name and a line under it; green when playback is there. */
@Composable
private fun DeviceRow(kind: String, name: String, sub: String, on: Boolean, onClick: () -> Unit) = Row(
    Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
    verticalAlignment = Alignment.CenterVertically,
) {
    // The icon and name turn green when on is true. Both text lines stay to one line and end in an
    // ellipsis.
    Icon(deviceIcon(kind), null, Modifier.size(28.dp), tint = if (on) C.green else C.sub)
    Spacer(Modifier.width(16.dp))
    Column(Modifier.weight(1f)) {
        Text(name, style = T.row.copy(color = if (on) C.green else C.text), maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(sub, style = T.sub, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
