package com.branonix.mobile.data

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Sends the pairing request to each candidate address in turn, until one answers with our
 * key. An error reply from the PC ends the attempt. A failed connection moves on to the
 * next address.
 */
internal class NetPairing(
    private val urls: List<String>,
    private val code: String,
    private val deviceName: String,
    private val net: Net,
) : suspend (CoroutineScope) -> Result<Unit> {
    /**
     * Fails without sending anything when no URL normalizes.
     */
    override suspend fun invoke(scope: CoroutineScope): Result<Unit> {
        val candidates =
            urls
                .mapNotNull { Net.normalize(it) }
                .distinctBy { it.url }
        if (candidates.isEmpty()) {
            return Result.failure(IOException("Type your PC's address, like 192.168.1.20:7747"))
        }
        // Reported only when every candidate fails without an error reply.
        var lastError: Throwable = IOException("Couldn't reach your PC at that address.")
        val body =
            JSONObject()
                .put("code", code.trim())
                .put("name", deviceName)
                .toString()
                .toRequestBody("application/json".toMediaType())

        // Candidates are tried in kind-preference order, so the preferred kinds are tried first.
        for (candidate in candidates.sortedWith(NetAddressOrder(net))) {
            try {
                net.plain
                    .newCall(
                        Request.Builder().url("${candidate.url}/api/pair/claim").post(body).build(),
                    )
                    .execute()
                    .use { response ->
                        val text = response.body?.string().orEmpty()
                        // A non-JSON body gives null, so the key check fails or the generic error
                        // text is used.
                        val parsed = runCatching { JSONObject(text) }.getOrNull()
                        when {
                            response.isSuccessful -> {
                                val key = parsed?.optString("key").orEmpty()
                                if (key.isBlank()) {
                                    // Answered but isn't a Branonix PC.
                                    throw IOException("That isn't a Branonix PC.")
                                }
                                // The key goes to both the store and net before connect(true)
                                // runs.
                                net.store.deviceKey = key
                                net.key = key
                                // Keep all of these addresses, not just this one.
                                net.store.addresses = (candidates + net.store.addresses).distinctBy { it.url }
                                // Forget the cached base URL before reconnecting.
                                net.base = null
                                net.connect(true)
                                return Result.success(Unit)
                            }
                            else ->
                                throw HttpError(
                                    response.code,
                                    parsed?.optString("error")?.takeIf { it.isNotBlank() }
                                        ?: "Your PC answered ${response.code}.",
                                )
                        }
                    }
            } catch (e: HttpError) {
                // The PC answered with an error, so stop here.
                return Result.failure(e)
            } catch (e: Exception) {
                // Unreachable or not a Branonix PC: try the next address.
                lastError = e
            }
        }
        // The message carries the last connection error, for example a timeout on the final
        // address.
        return Result.failure(
            IOException(
                "Couldn't reach your PC (" + lastError.message + ")." +
                    " Check the address, and that Phone access is on in Branonix's Settings.",
            ),
        )
    }
}
