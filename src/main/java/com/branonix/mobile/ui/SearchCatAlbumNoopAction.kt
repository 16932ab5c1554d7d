/*
 * Action that does nothing; catalog album rows pass it as their cancel handler.
 */
package com.branonix.mobile.ui

internal object SearchCatAlbumNoopAction : () -> Unit {
    override fun invoke() {}
}
