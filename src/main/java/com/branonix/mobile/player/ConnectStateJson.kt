/*
 * Wraps stateJson as a suspend block, so report can build this phone's state on the main thread.
 */
package com.branonix.mobile.player

import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

/** Builds this device's state JSON. */
internal class ConnectStateJson(private val connect: Connect) : suspend (CoroutineScope) -> JSONObject? {
    /**
     * Gives null while casting or when no track is current.
     */
    override suspend fun invoke(scope: CoroutineScope): JSONObject? = connect.stateJson()
}
