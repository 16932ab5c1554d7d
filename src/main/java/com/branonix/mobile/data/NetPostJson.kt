/*
 * Serializes the JSON object, posts it through the shared client to the URL that pcUrl builds from
 * the path, and returns the reply body as text. Any non-2xx reply is thrown as HttpError with its
 * status code and the message from net.errorOf.
 */
package com.branonix.mobile.data

import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/** Posts [body] as JSON to [path] on the PC and returns the response text. */
internal class NetPostJson(
    private val body: JSONObject,
    private val net: Net,
    private val path: String,
) : suspend (CoroutineScope) -> String {
    override suspend fun invoke(scope: CoroutineScope): String {
        val requestBody = body.toString().toRequestBody("application/json".toMediaType())
        return net.client
            .newCall(Request.Builder().url(pcUrl(path)).post(requestBody).build())
            .execute()
            .use { response ->
                if (!response.isSuccessful) {
                    // Thrown inside use, so the response is closed before the error propagates.
                    throw HttpError(response.code, net.errorOf(response))
                }
                response.body!!.string()
            }
    }
}
