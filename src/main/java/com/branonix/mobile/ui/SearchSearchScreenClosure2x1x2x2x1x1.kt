package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp

internal class SearchSearchScreenClosure2x1x2x2x1x1(
    private val recent: String,
    private val app: BranonixApp,
    private val recents: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        setRecents(recents, readRecents(recents) - recent)
        app.store.recentSearches = readRecents(recents)
    }
}
