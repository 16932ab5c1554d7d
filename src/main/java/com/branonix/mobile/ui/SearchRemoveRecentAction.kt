/*
 * Removes the first matching entry from recents, then writes the new list to the store, e.g. [a,
 * b, a] minus a gives [b, a].
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState
import com.branonix.mobile.BranonixApp

internal class SearchRemoveRecentAction(
    private val recent: String,
    private val app: BranonixApp,
    private val recents: MutableState<List<String>>,
) : () -> Unit {
    override fun invoke() {
        recents.value = recents.value - recent
        app.store.recentSearches = recents.value
    }
}
