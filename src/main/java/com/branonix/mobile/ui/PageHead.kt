package com.branonix.mobile.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** What a page's header shows. */
class PageHead(
    val kind: String,
    val title: String,
    val art: String?,
    val key: String,
    val owner: String?,
    val details: String,
    val tile: (@Composable (Modifier) -> Unit)? = null,
)
