/*
 * Holds the phone's link to one paired PC: the stored device key, the saved address list from
 * Store, and the address currently in use. Connect pings every saved address at once under a mutex
 * and reports the outcome through state. Requests made with client to PC_HOST are rewritten by the
 * interceptor onto that address with the key attached; it connects lazily and retries once on a
 * transport error. Network changes and address edits schedule a delayed forced reconnect, and
 * forget clears the pairing.
 */
package com.branonix.mobile.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONObject

/**
 * Connection manager and the authenticated-request interceptor. One OkHttp client whose calls
 * are pointed at the `branonix.pc` host — the interceptor rewrites scheme/host/port to the current
 * best address and attaches the device key, so callers never see transport details. Address choice:
 * Wi-Fi → Tailscale → internet, re-chosen when the phone's default network changes.
 */
class Net(context: Context, internal val store: Store) {

    /**
     * SupervisorJob keeps the scope usable after a reconnect coroutine fails, so later network
     * changes can still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Volatile because intercept reads these on OkHttp threads while connect, removeAddress and
     * forget write them.
     */
    @Volatile internal var key: String? = store.deviceKey
    @Volatile internal var base: Address? = null
    /**
     * Serialises connect, so a non-forced caller that waited here gets the base the previous
     * holder found instead of pinging again.
     */
    private val mutex = Mutex()

    /**
     * Before any ping the state is Unpaired without a stored key, otherwise Connecting with the
     * saved PC name.
     */
    private val _state = MutableStateFlow(
        if (key == null) ConnState(Status.Unpaired)
        else ConnState(Status.Connecting, pcName = store.pcName),
    )
    val state: StateFlow<ConnState> = _state

    /** Client without the interceptor. */
    internal val plain = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * Pings and pairing-style calls can use plain, which skips intercept, so they never recurse
     * into connect.
     */
    val client: OkHttpClient = plain.newBuilder().addInterceptor { chain -> intercept(chain) }.build()

    val isPaired get() = key != null

    init {
        // Reconnect when the default network changes.
        val cm = context.getSystemService(ConnectivityManager::class.java)
        // With no ConnectivityManager, no automatic reconnects happen; both gaining and losing the
        // default network trigger one.
        cm?.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) = networkChanged()
            override fun onLost(network: Network) = networkChanged()
        })
    }

    private var networkJob: Job? = null
    /**
     * Debounce: each change cancels the pending job and starts an 800 ms timer, so a burst of
     * changes yields one forced connect. Does nothing while unpaired.
     */
    private fun networkChanged() {
        if (key == null) return
        networkJob?.cancel()
        networkJob = scope.launch { delay(800); connect(force = true) }
    }

    /** Find a reachable address. Returns it (and updates [state]), or null if every address failed. */
    suspend fun connect(force: Boolean = false): Address? = mutex.withLock {
        // The fast path used by intercept: an existing base is returned without pinging.
        if (!force && base != null) return base
        val k = key ?: run {
            _state.value = ConnState(Status.Unpaired)
            return null
        }
        // sortedBy is stable, so same-kind addresses keep their saved order; [internet A, wifi B,
        // tailscale C] becomes B, C, A.
        val order = store.addresses.sortedBy { order(it.kind) }
        if (order.isEmpty()) {
            _state.value = ConnState(Status.Unpaired)
            return null
        }
        // A forced re-check leaves Connected or Removed showing rather than flickering to
        // Connecting.
        if (_state.value.status != Status.Connected && _state.value.status != Status.Removed) {
            _state.value = _state.value.copy(status = Status.Connecting)
        }

        // Pings the addresses concurrently; yields the first hit and whether the PC rejected this phone.
        val results = Channel<Any>(order.size)
        val (hit, removed) = coroutineScope(NetFindHost(order, results, this, k))

        // Clearing base makes the next intercepted request try connect again instead of reusing a
        // dead address.
        if (hit == null) {
            base = null
            _state.value = if (removed) {
                ConnState(Status.Removed, error = "Your PC removed this phone. Pair it again.")
            } else {
                ConnState(Status.Offline, pcName = store.pcName, error = "Can't reach your PC. Is Branonix running with Phone access on?")
            }
            return null
        }

        // The base may differ from the address that answered when the PC reports a new phone port.
        base = moveToNewPort(hit.address, hit.ping, k)
        store.lastBase = base!!.url
        // A missing or blank name in the ping keeps the stored one.
        val name = hit.ping.optString("name").ifBlank { store.pcName }
        store.pcName = name
        _state.value = ConnState(Status.Connected, base, name, hit.ping.optBoolean("dataSaver"))
        return base
    }

    /** Preference when choosing an address: Wi-Fi, then Tailscale, then the rest. */
    internal fun order(kind: String): Int = when (kind) {
        "wifi" -> 0
        "tailscale" -> 1
        else -> 2
    }

    /** If the PC reports a different phone port than the saved one, switch to it once it answers
     *  and update the saved list. */
    private fun moveToNewPort(address: Address, ping: JSONObject, k: String): Address {
        val phonePort = ping.optInt("phonePort", 0)
        val current = runCatching { address.url.toHttpUrl().port }.getOrNull()
        // A URL without an explicit port reports the scheme default, 80 or 443, as current.
        if (phonePort <= 0 || address.kind == "internet" || current == null || current == phonePort) return address

        val updated = store.addresses.map { a ->
            val p = runCatching { a.url.toHttpUrl() }.getOrNull()
            if (a.kind == "internet" || p == null || p.port != current) a
            else Address(p.newBuilder().port(phonePort).build().toString().trimEnd('/'), a.kind)
        }.distinctBy { it.url }
        val moved = Address(address.url.toHttpUrl().newBuilder().port(phonePort).build().toString().trimEnd('/'), address.kind)
        // runCatching turns any failure of the trial ping into a fallback to the old address.
        val verified = runCatching { ping(moved.url, k) }.isSuccess
        if (verified) store.addresses = updated
        return if (verified) moved else address
    }

    /**
     * Blocking; returns the parsed body, throws HttpError on a non-2xx code and IOException unless
     * app is "Branonix". Uses shorter timeouts than plain.
     */
    internal fun ping(url: String, key: String): JSONObject {
        val req = Request.Builder()
            .url("$url/api/ping")
            .header("Authorization", "Bearer $key")
            .build()
        val short = plain.newBuilder()
            .connectTimeout(2500, TimeUnit.MILLISECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .build()
        short.newCall(req).execute().use { res ->
            if (!res.isSuccessful) throw HttpError(res.code, "ping ${res.code}")
            val body = JSONObject(res.body!!.string())
            if (body.optString("app") != "Branonix") throw IOException("not Branonix")
            return body
        }
    }

    /** The interceptor: route `branonix.pc` requests to the current address with the device key attached. */
    private fun intercept(chain: Interceptor.Chain): Response {
        val orig = chain.request()
        // Requests to other hosts pass through unchanged and without the key.
        if (orig.url.host != PC_HOST) return chain.proceed(orig)

        val k = key ?: throw IOException("This phone isn't paired with your PC.")
        // runBlocking holds the OkHttp thread until connect finishes; when base is already set
        // connect returns at once.
        var b = base ?: runBlocking { connect() } ?: throw IOException(_state.value.error ?: "Can't reach your PC.")

        val response = try {
            send(orig, chain, k, b)
        } catch (e: IOException) {
            // The chosen address dropped mid-request — reconnect once and retry.
            val fresh = runBlocking { connect(force = true) }
            // Retrying makes sense only on a different address; otherwise the original exception
            // propagates.
            if (fresh == null || fresh == b) throw e
            b = fresh
            send(orig, chain, k, b)
        }

        // The 401 response is still returned to the caller, and the key is kept until forget.
        if (response.code == 401) {
            // A 401 means the key was revoked.
            _state.value = ConnState(Status.Removed, error = "Your PC removed this phone. Pair it again.")
            base = null
        }
        return response
    }

    private fun send(orig: Request, chain: Interceptor.Chain, k: String, b: Address): Response {
        val base = b.url.toHttpUrl()
        val rewritten = orig.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .encodedPath(base.encodedPath.trimEnd('/') + orig.url.encodedPath)
            .build()
        val req = orig.newBuilder()
            .url(rewritten)
            .header("Authorization", "Bearer $k")
            .build()
        return chain.proceed(req)
    }

    /**
     * Runs on IO; a non-2xx code throws HttpError with the PC's error text, otherwise the body
     * text is returned.
     */
    suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        client.newCall(Request.Builder().url(pcUrl(path)).build()).execute().use { res ->
            if (!res.isSuccessful) throw HttpError(res.code, errorOf(res))
            res.body!!.string()
        }
    }

    suspend fun post(path: String, body: JSONObject): String =
        withContext(Dispatchers.IO, NetPostJson(body, this, path))

    /**
     * Reads the body, so call it only on a response whose body is unused; non-JSON or blank error
     * falls back to the status message.
     */
    internal fun errorOf(r: Response): String =
        runCatching { JSONObject(r.body!!.string()).optString("error") }.getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: "Your PC answered ${r.code}."

    /** Pairs with the PC using the candidate addresses and the pairing code. */
    suspend fun pair(urls: List<String>, code: String, deviceName: String): Result<Unit> =
        withContext(Dispatchers.IO, NetPairing(urls, code, deviceName, this))

    /**
     * Returns null for text that isn't a URL; a URL already saved isn't added twice.
     */
    fun addAddress(text: String): Address? {
        val addr = normalize(text) ?: return null
        store.addresses = (store.addresses + addr).distinctBy { it.url }
        networkChanged()
        return addr
    }

    /**
     * Only removing the address in use forces a reconnect.
     */
    fun removeAddress(address: Address) {
        store.addresses = store.addresses.filterNot { it.url == address.url }
        if (base?.url == address.url) {
            base = null
            networkChanged()
        }
    }

    /**
     * Later networkChanged calls return early because key is now null.
     */
    fun forget() {
        store.deviceKey = null
        store.addresses = emptyList()
        key = null
        base = null
        _state.value = ConnState(Status.Unpaired)
    }

    companion object {
        /** Normalize an address the phone can reach and classify it as Wi-Fi, Tailscale or internet.
         *  Returns null if it isn't a URL. */
        fun normalize(text: String): Address? {
            var url = text.trim().trimEnd('/')
            if (url.isBlank()) return null
            if (!url.contains("://")) url = "http://$url"
            val u = runCatching { url.toHttpUrl() }.getOrNull() ?: return null
            val host = u.host
            val kind = when {
                // Tailscale checks come first: 100.64.x.x through 100.127.x.x, or a .ts.net name.
                Regex("""^100\.(6[4-9]|[7-9]\d|1[01]\d|12[0-7])\.\d+\.\d+$""").containsMatchIn(host) ||
                    host.endsWith(".ts.net") -> "tailscale"
                // Private IPv4 ranges 10.x, 172.16–31.x and 192.168.x, or a .local name, count as
                // Wi-Fi.
                Regex("""^(10\.\d+|172\.(1[6-9]|2\d|3[01])|192\.168)\.\d+\.\d+$""").containsMatchIn(host) ||
                    host.endsWith(".local") -> "wifi"
                '.' in host -> "internet"
                else -> "tailscale"
            }
            // HttpUrl renders an empty path as a trailing slash; trimming keeps saved URLs free of
            // it so paths can be appended.
            return Address(u.toString().trimEnd('/'), kind)
        }

        /**
         * Returns the pairing code and URL list; null when the text isn't JSON, branonix isn't 1
         * or code is missing, and an absent urls gives an empty list.
         */
        fun parseQr(text: String): Pair<String, List<String>>? {
            return runCatching {
                val o = JSONObject(text)
                if (o.optInt("branonix") != 1) return null
                val a = o.optJSONArray("urls") ?: JSONArray()
                val code = o.getString("code")
                code to (0 until a.length()).map { a.getString(it) }
            }.getOrNull()
        }
    }
}

const val PC_HOST = "branonix.pc"

fun pcUrl(path: String): String = "http://$PC_HOST" + path
