/*
 * Action that sets the chip state to this tab's value when tapped.
 */
package com.branonix.mobile.ui

import androidx.compose.runtime.MutableState

internal class SearchSelectTabAction(
    private val chipValue: String,
    private val chip: MutableState<String>,
) : () -> Unit {
    override fun invoke() { chip.value = chipValue }
}
