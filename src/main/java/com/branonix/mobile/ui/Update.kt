/*
 * Draws a card-style banner from the updater's state flow, which is collected so that each new
 * state redraws it. Nothing is drawn unless the state has a version name or a message. Otherwise
 * the card shows a title, a detail line, an action button while no download progress is reported,
 * and a progress bar while progress is reported. canInstall() is read again on each redraw and on
 * each click, so the button label and action follow its current answer.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

/**
 * Shown when the updater reports a newer build or an update error. The button either asks
 * for permission to install updates or starts the update.
 */
@Composable
fun UpdateBanner(modifier: Modifier = Modifier) {
    val app = LocalApp.current
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val state by app.updater.state.collectAsState()
    // A state that carries only progress, with neither a version name nor a message, still hides
    // the whole banner.
    val has = state.versionName != null || state.message != null
    if (!has) return
    Column(
        modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(C.elev2)
            .padding(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Rounded.SystemUpdate, null, tint = C.green)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(
                    if (state.versionName != null) "Update available" else "Update problem",
                    style = T.row,
                )
                // A non-null message overrides every other detail. Otherwise progress comes first,
                // then the install-permission check, then the ready text. For example, progress
                // 0.427f becomes 42.7 and is truncated by toInt() to 42%.
                val detail = state.message ?: when {
                    state.progress != null ->
                        "Downloading from your PC… ${((state.progress ?: 0f) * 100).toInt()}%"
                    !app.updater.canInstall() ->
                        "First, allow Branonix to install updates (one time)."
                    else ->
                        "Branonix ${state.versionName} (build ${state.versionCode}) is ready on your PC."
                }
                Text(detail, style = T.sub)
            }
            // The button is hidden while progress is non-null, and also in the message-only
            // problem state, where versionName is null.
            if (state.versionName != null && state.progress == null) {
                Spacer(Modifier.width(8.dp))
                Box(
                    Modifier
                        .height(34.dp)
                        .clip(CircleShape)
                        .background(C.green)
                        .clickable {
                            // This is checked again at click time rather than taken from the
                            // composition, so the branch follows the permission as it stands when
                            // tapped.
                            if (!app.updater.canInstall()) {
                                context.startActivity(app.updater.allowInstallsIntent())
                            } else {
                                // The scope comes from rememberCoroutineScope, so this coroutine
                                // is cancelled when the banner leaves the composition.
                                scope.launch(block = UpdateBannerInstallAction(app))
                            }
                        }
                        .padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        if (app.updater.canInstall()) "Update" else "Allow",
                        style = T.card.copy(color = Color.Black),
                    )
                }
            }
        }
        // Copying progress to a local lets the null check smart-cast it, and the indicator lambda
        // then reads that same non-null value.
        val p = state.progress
        if (p != null) {
            Spacer(Modifier.height(10.dp))
            // The indicator takes the raw 0..1 fraction, the same value the detail text multiplies
            // by 100.
            LinearProgressIndicator(
                progress = { p },
                modifier = Modifier.fillMaxWidth(),
                color = C.green,
                trackColor = C.grey,
            )
        }
    }
}
