package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import kotlinx.coroutines.CoroutineScope

internal class UpdateUpdateBannerClosure2x1x2x1x1(
    private val app: BranonixApp
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        app.updater.install()
    }
}
