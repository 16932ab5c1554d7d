package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState

internal class SearchSearchScreenClosure2x1x2x1x1(
    private val recent: String,
    private val query: MutableState<String>,
) : () -> Unit {
    override fun invoke() = setQuery(query, recent)
}
