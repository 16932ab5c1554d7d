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
internal object ComposableSingletonsSettings {

    internal val `lambda$99322956`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "No settings match that.",
            Modifier.padding(16.dp),
            style = T.sub,
        )
    }

    internal val `lambda$1433996502`: @Composable LazyItemScope.() -> Unit = {
        Section("Data saver")
    }

    internal val `lambda$700803742`: @Composable LazyItemScope.() -> Unit = {
        Section("Streaming quality")
    }

    internal val `lambda$-1066785449`: @Composable LazyItemScope.() -> Unit = {
        Section("Your music")
    }

    internal val `lambda$727399896`: @Composable LazyItemScope.() -> Unit = {
        Section("Version")
    }

    internal val `lambda$-5792864`: @Composable LazyItemScope.() -> Unit = {
        Section("Website")
    }

    internal val `lambda$237743999`: @Composable LazyItemScope.() -> Unit = {
        val uriHandler = LocalUriHandler.current
        InfoRow("app-site.example", "What's new in each version, the PC app, and help.")
        PillButton("Open app-site.example", { uriHandler.openUri("https://app-site.example") })
    }

    internal val `lambda$-1414123445`: @Composable RowScope.() -> Unit = {
        Text("Unpair", color = C.green)
    }

    internal val `lambda$-62738227`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = C.sub)
    }

    internal val `lambda$1324646034`: @Composable () -> Unit = {
        Text("Unpair this phone?", style = T.section)
    }

    internal val `lambda$2000338643`: @Composable () -> Unit = {
        Text(
            "You'll need a new code from your PC to connect again. Remove the phone on your PC too (Settings → Phone).",
            style = T.sub,
        )
    }

    internal val `lambda$2104768042`: @Composable LazyItemScope.() -> Unit = {
        Section("Your PC")
    }

    internal val `lambda$-122706446`: @Composable LazyItemScope.() -> Unit = {
        Section("Addresses")
    }

    internal val `lambda$-337535599`: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Branonix tries these in order and uses the first that works: home Wi-Fi, then Tailscale, then the internet.",
            Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            style = T.sub,
        )
    }

    internal val `lambda$2022142057`: @Composable RowScope.() -> Unit = {
        Text("Add", color = C.green)
    }

    internal val `lambda$-921440021`: @Composable RowScope.() -> Unit = {
        Text("Cancel", color = C.sub)
    }

    internal val `lambda$465944240`: @Composable () -> Unit = {
        Text("Add an address", style = T.section)
    }
}
