package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState

internal class SearchSearchScreenClosure2x1x4x1x1x1x1x1(
    private val chipValue: String,
    private val chip: MutableState<String>,
) : () -> Unit {
    override fun invoke() = setChip(chip, chipValue)
}
