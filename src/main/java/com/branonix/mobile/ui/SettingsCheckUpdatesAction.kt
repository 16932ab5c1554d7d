/*
 * Launch block that runs app.updater.check(); its scope argument goes unused.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp

import kotlinx.coroutines.CoroutineScope

internal class SettingsCheckUpdatesAction(
  private val app: BranonixApp,
) : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    app.updater.check()
  }
}
