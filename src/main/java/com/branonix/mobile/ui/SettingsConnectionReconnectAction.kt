/*
 * Launch block for the Connection page's Reconnect: calls app.net.connect(true), then
 * app.repo.refresh() once connect returns; its scope goes unused.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp

import kotlinx.coroutines.CoroutineScope

internal class SettingsConnectionReconnectAction(
  private val app: BranonixApp,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    app.net.connect(true)
    app.repo.refresh()
  }
}
