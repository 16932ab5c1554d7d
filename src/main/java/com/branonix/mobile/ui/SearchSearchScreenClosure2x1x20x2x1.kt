package com.branonix.mobile.ui

internal object SearchSearchScreenClosure2x1x20x2x1 : () -> Unit {
    override fun invoke() {}
}
