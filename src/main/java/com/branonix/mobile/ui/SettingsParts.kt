/*
 * Holds fixed composable lambdas as vals, so each is built once when the object is initialised and
 * every use passes the same instance. Their receiver types match where they are used:
 * LazyItemScope ones are item contents, RowScope ones are TextButton contents, and plain ones fill
 * AlertDialog title and text slots.
 */
package com.branonix.mobile.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas for the settings screen: section headers, list items and dialog texts.
 */
internal object SettingsParts {

    /**
     * Shown as the only result row when the category search filters every category out.
     */
    internal val noMatch: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No settings match that.",
            Modifier.padding(16.dp),
            style = T.sub,
        )
    }

    internal val dataSaverSection: @Composable LazyItemScope.() -> Unit = {
        Section("Data saver")
    }

    internal val streamingQualitySection: @Composable LazyItemScope.() -> Unit = {
        Section("Streaming quality")
    }

    internal val yourMusicSection: @Composable LazyItemScope.() -> Unit = {
        Section("Your music")
    }

    internal val versionSection: @Composable LazyItemScope.() -> Unit = {
        Section("Version")
    }

    internal val websiteSection: @Composable LazyItemScope.() -> Unit = {
        Section("Website")
    }

    /**
     * Reads the URI handler from the current composition, so the button opens the site through
     * whatever handler is provided there.
     */
    internal val websiteRow: @Composable LazyItemScope.() -> Unit = {
        val uriHandler = LocalUriHandler.current
        InfoRow("app-site.example", "What's new in each version, the PC app, and help.")
        PillButton("Open app-site.example", { uriHandler.openUri("https://app-site.example") })
    }

    /**
     * Confirm label for the unpair dialog; that button closes the dialog first and then unpairs.
     */
    internal val unpairButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Unpair", color = C.green)
    }

    internal val unpairCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = C.sub)
    }

    internal val unpairTitle: @Composable () -> Unit = {
        Text("Unpair this phone?", style = T.section)
    }

    internal val unpairMessage: @Composable () -> Unit = {
        Text(
            "You'll need a new code from your PC to connect again. Remove the phone on your PC too (Settings → Phone).",
            style = T.sub,
        )
    }

    internal val yourPcSection: @Composable LazyItemScope.() -> Unit = {
        Section("Your PC")
    }

    internal val addressesSection: @Composable LazyItemScope.() -> Unit = {
        Section("Addresses")
    }

    /**
     * ConnectionPage shows this hint above the addresses, sorted by app.net.order of their kind.
     */
    internal val addressesHint: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Branonix tries these in order and uses the first that works: home Wi-Fi, then Tailscale, then the internet.",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = T.sub,
        )
    }

    /**
     * Confirm label for the add-address dialog; that button stays disabled while the typed text is
     * blank.
     */
    internal val addButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Add", color = C.green)
    }

    internal val addCancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = C.sub)
    }

    internal val addAddressTitle: @Composable () -> Unit = {
        Text("Add an address", style = T.section)
    }
}
