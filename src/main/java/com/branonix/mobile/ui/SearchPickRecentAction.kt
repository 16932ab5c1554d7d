/*
 * Action that copies a recent search back into the query state.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState

internal class SearchPickRecentAction(
    private val recent: String,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() { query.value = recent }
}
