// Stand-in for the Branonix PC app (not the real thing): its phone-access HTTP server, on 127.0.0.1 only.
// It serves every path Branonix mobile calls, from the sample data in stubs/pc/data, holding the state for real.
package com.branonix.pc

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** An answer with an HTTP status and an error text, sent as {"error": message}. */
class Fail(val status: Int, message: String) : Exception(message)

class Reply(val status: Int, val type: String, val body: ByteArray, val headers: Map<String, String> = emptyMap())

internal fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map { optString(it) }

class PcServer(
    private val port: Int = 7747,
    dataDir: File = File(System.getProperty("branonix.pc.data", "stubs/pc/data")),
    val pcName: String = "Studio PC",
) {
    private val lock = ReentrantLock()
    private val changed = lock.newCondition()
    private val random = SecureRandom()

    val library = PcLibrary(dataDir)
    val catalog = PcCatalog(dataDir, library)
    val connect = PcConnect(library, pcName, System.currentTimeMillis()) { changed.signalAll() }

    /** Device key -> the name the phone gave when it paired. */
    private val keys = LinkedHashMap<String, String>()
    private var server: HttpServer? = null
    private var pool: ExecutorService? = null
    private var clock: ScheduledExecutorService? = null

    var boundPort = 0
        private set
    var code: String = newCodeText()
        private set
    var versionCode = APP_BUILD
        private set
    var versionName = "0.2"
        private set

    /** Starts serving; returns the bound port (a free one when the port is 0). */
    fun start(): Int = lock.withLock {
        if (server != null) return boundPort
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        pool = Executors.newCachedThreadPool(daemon("branonix-pc"))
        s.executor = pool
        s.createContext("/") { handle(it) }
        s.start()
        clock = Executors.newSingleThreadScheduledExecutor(daemon("branonix-pc-clock")).also {
            it.scheduleAtFixedRate({ tick() }, 200, 200, TimeUnit.MILLISECONDS)
        }
        server = s
        boundPort = s.address.port
        boundPort
    }

    fun stop() {
        val s = lock.withLock { server.also { server = null; changed.signalAll() } } ?: return
        s.stop(0)
        clock?.shutdownNow()
        pool?.shutdownNow()
    }

    /** Shows a new pairing code; the old one stops working. */
    fun newCode(): String = lock.withLock { newCodeText().also { code = it } }

    /** Removes one paired phone (by its key or its device id), or every phone when null. Its key then gets 401. */
    fun removeDevice(keyOrDevice: String? = null): Int = lock.withLock {
        val gone = keys.keys.filter {
            keyOrDevice == null || it == keyOrDevice || connect.devices[keyOrDevice]?.key == it
        }.toSet()
        gone.forEach { keys.remove(it) }
        connect.remove(gone)
        gone.size
    }

    /** Offers a newer build of the app at GET /api/app and /api/app/apk. */
    fun offerUpdate(versionCode: Int = APP_BUILD + 1, versionName: String = "0.3") = lock.withLock {
        this.versionCode = versionCode
        this.versionName = versionName
    }

    /** Writes the pairing QR image (PNG) that the phone's scanner reads. */
    fun writeQr(file: File, urls: List<String>) {
        val text = lock.withLock { JSONObject().put("branonix", 1).put("code", code).put("urls", JSONArray(urls)).toString() }
        PcMedia.qr(text.replace("\\/", "/"), file)
    }

    // ----- hooks for tests and the console ---------------------------------

    fun <T> locked(block: () -> T): T = lock.withLock(block)
    fun pairedPhones(): Map<String, String> = lock.withLock { LinkedHashMap(keys) }
    fun me(): JSONObject = lock.withLock { library.meJson() }
    fun likes(): Map<String, Long> = lock.withLock { library.likes.toMap() }
    fun playlists(): JSONArray = lock.withLock { library.meJson().getJSONArray("playlists") }
    fun tracks(): List<JSONObject> = lock.withLock { library.tracks.map { JSONObject(it.toString()) } }
    fun jobs(): JSONObject = lock.withLock { catalog.jobsJson("http://127.0.0.1:$boundPort") }
    /** The device table as a phone sees it, without delivering anyone's commands. */
    fun devices(): JSONObject = lock.withLock { connect.table(null, System.currentTimeMillis(), deliver = false) }
    /** A device's playback state (null when it has none); PC_ID and CAST_ID are the PC's own players. */
    fun state(deviceId: String = PcConnect.PC_ID): JSONObject? = lock.withLock { connect.stateOf(deviceId) }
    /** Where a device's playback stands now, in seconds. */
    fun livePosition(deviceId: String = PcConnect.PC_ID): Double = lock.withLock { connect.live(deviceId, System.currentTimeMillis()) }
    /** Every command sent to a device, oldest first. */
    fun commandsTo(deviceId: String = PcConnect.PC_ID): List<JSONObject> =
        lock.withLock { connect.devices[deviceId]?.received?.toList().orEmpty() }
    /** The PC's user sends a command to a device (as the PC app's own Connect menu does). */
    fun command(target: String, cmd: String, extra: JSONObject = JSONObject()) = lock.withLock {
        connect.command(JSONObject(extra.toString()).put("from", PcConnect.PC_ID).put("target", target).put("cmd", cmd), System.currentTimeMillis())
    }
    /** Marks a song's lyrics as still being timed (or not), which phones hear of through /api/connect. */
    fun setLyricsSyncing(id: String, syncing: Boolean = true) = lock.withLock {
        library.setSyncing(id, syncing)
        connect.lyricsChanged(id, System.currentTimeMillis())
    }
    /** The PC finishes timing a song's plain lyrics into synced ones. */
    fun finishTiming(id: String): Boolean = lock.withLock {
        library.finishTiming(id).also { if (it) connect.lyricsChanged(id, System.currentTimeMillis()) }
    }
    fun stillTiming(): List<String> = lock.withLock { library.syncing() }
    fun markLyricsChanged(id: String) = lock.withLock { connect.lyricsChanged(id, System.currentTimeMillis()) }

    // ----- serving ---------------------------------------------------------

    private fun tick() = lock.withLock {
        val now = System.currentTimeMillis()
        catalog.tick(now)
        connect.tick(now)
    }

    private fun handle(ex: HttpExchange) {
        val reply = try {
            route(ex)
        } catch (e: Fail) {
            error(e.status, e.message ?: "")
        } catch (e: JSONException) {
            error(400, "Your phone sent something your PC couldn't read.")
        } catch (e: Exception) {
            error(500, "Something went wrong on your PC: ${e.message}")
        }
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.set(k, v) }
            ex.responseHeaders.set("Content-Type", reply.type)
            val head = ex.requestMethod == "HEAD"
            ex.sendResponseHeaders(reply.status, if (head || reply.body.isEmpty()) -1 else reply.body.size.toLong())
            if (!head) ex.responseBody.use { it.write(reply.body) }
        } catch (_: Exception) {
            // the phone hung up
        } finally {
            ex.close()
        }
    }

    private fun route(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val q = query(ex.requestURI.rawQuery)
        val post = ex.requestMethod == "POST"
        val base = "http://" + (ex.requestHeaders.getFirst("Host") ?: "127.0.0.1:$boundPort")
        val body by lazy { JSONObject(ex.requestBody.readBytes().toString(Charsets.UTF_8).ifBlank { "{}" }) }

        if (path == "/api/pair/claim") {
            if (!post) throw Fail(405, "Use POST.")
            return lock.withLock { json(pair(body)) }
        }
        // Catalog covers are absolute URLs that load without the key, as the online covers they stand for do.
        if (path.startsWith("/api/catalog/cover/")) {
            val seed = lock.withLock { catalog.coverSeed(path.removePrefix("/api/catalog/cover/")) }
                ?: throw Fail(404, "No cover for that.")
            return Reply(200, "image/png", PcMedia.cover(seed))
        }

        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        lock.withLock {
            if (key.isNullOrEmpty() || key !in keys) throw Fail(401, "This phone isn't paired with $pcName any more. Pair it again.")
            val now = System.currentTimeMillis()
            return when {
                path == "/api/ping" -> json(JSONObject().put("app", "Branonix").put("name", pcName)
                    .put("phonePort", boundPort).put("dataSaver", true))
                path == "/api/library" -> json(library.libraryJson())
                path.startsWith("/api/art/") -> {
                    val t = library.byId(path.removePrefix("/api/art/"))?.takeIf { !it.isNull("art") }
                        ?: throw Fail(404, "That song has no cover.")
                    Reply(200, "image/png", PcMedia.cover(seedOf(library.albumArtist(t), t.optString("album"))))
                }
                path == "/api/album-art" -> {
                    val artist = q["artist"].orEmpty()
                    val album = q["album"].orEmpty()
                    if (!library.hasAlbum(artist, album) && !catalog.hasAlbum(artist, album)) throw Fail(404, "No cover found for that album.")
                    Reply(200, "image/png", PcMedia.cover(seedOf(artist, album)))
                }
                path == "/api/me" -> json(if (post) library.meAction(body, now) else library.meJson())
                path == "/api/lyrics" -> json(library.lyricsJson(q["id"]))
                path.startsWith("/api/stream/") -> stream(path.removePrefix("/api/stream/"), q["format"] == "opus", ex.requestHeaders.getFirst("Range"))
                path.startsWith("/api/catalog/") -> json(catalog.browse(path.removePrefix("/api/catalog/"), q, base))
                path == "/api/getsong" -> json(if (post) catalog.action(body, base, now) else catalog.jobsJson(base))
                path == "/api/connect" -> json(if (post) {
                    val id = body.optString("device")
                    val d = connect.announce(id, body.optString("name"), body.optString("kind"), key, now)
                    if (body.has("state")) connect.report(d, body.optJSONObject("state"), now)
                    connect.table(id, now)
                } else poll(q, key))
                path == "/api/connect/command" && post -> {
                    connect.command(body, now)
                    json(connect.table(body.optString("from"), now))
                }
                path == "/api/app" -> json(JSONObject().put("versionCode", versionCode).put("versionName", versionName))
                path == "/api/app/apk" -> {
                    if (versionCode <= APP_BUILD) throw Fail(404, "Your PC doesn't have a newer version of the app.")
                    Reply(200, "application/vnd.android.package-archive", PcMedia.apk(versionCode, versionName))
                }
                else -> throw Fail(404, "Your PC doesn't know $path.")
            }
        }
    }

    private fun pair(o: JSONObject): JSONObject {
        val given = o.optString("code").filter { it.isDigit() }
        if (given.isEmpty()) throw Fail(400, "Type the 6-digit code shown in Branonix on your PC.")
        if (given != code) throw Fail(403, "That code isn't right. Check the code shown in Branonix on your PC.")
        val key = ByteArray(16).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        keys[key] = o.optString("name").ifBlank { "Phone" }
        return JSONObject().put("key", key).put("name", pcName)
    }

    /** GET /api/connect: announces the phone and answers, holding the answer up to a second while nothing changed since `since`. */
    private fun poll(q: Map<String, String>, key: String): JSONObject {
        val id = q["device"].orEmpty()
        connect.announce(id, q["name"], q["kind"], key, System.currentTimeMillis())
        val since = q["since"]?.toLongOrNull()
        val until = System.currentTimeMillis() + 1000
        while (since != null && since == connect.rev && !connect.hasMail(id) && server != null) {
            val left = until - System.currentTimeMillis()
            if (left <= 0) break
            changed.await(left, TimeUnit.MILLISECONDS)
        }
        return connect.table(id, System.currentTimeMillis())
    }

    private fun stream(id: String, opus: Boolean, range: String?): Reply {
        library.byId(id) ?: throw Fail(404, "That song isn't on your PC any more.")
        val all = PcMedia.tone(id, lowRate = opus)
        val headers = mapOf("Accept-Ranges" to "bytes")
        val m = range?.let { Regex("""bytes=(\d*)-(\d*)""").matchEntire(it.trim()) }
            ?: return Reply(200, "audio/wav", all, headers)
        val (a, b) = m.destructured
        val from = a.toIntOrNull() ?: (all.size - (b.toIntOrNull() ?: all.size)).coerceAtLeast(0)
        val to = (if (a.isEmpty()) all.size - 1 else b.toIntOrNull() ?: (all.size - 1)).coerceAtMost(all.size - 1)
        if (from > to) return Reply(416, "audio/wav", ByteArray(0), headers + ("Content-Range" to "bytes */${all.size}"))
        return Reply(206, "audio/wav", all.copyOfRange(from, to + 1), headers + ("Content-Range" to "bytes $from-$to/${all.size}"))
    }

    private fun json(o: JSONObject, status: Int = 200) =
        Reply(status, "application/json; charset=utf-8", o.toString().toByteArray())

    private fun error(status: Int, message: String) = json(JSONObject().put("error", message), status)

    private fun query(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val k = it.substringBefore('=')
            val v = if ('=' in it) it.substringAfter('=') else ""
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }

    private fun newCodeText() = "%06d".format(random.nextInt(1_000_000))

    private fun daemon(name: String) = ThreadFactory { r -> Thread(r, name).apply { isDaemon = true } }

    companion object {
        /** The app build the phone runs; a higher versionCode is an update. */
        const val APP_BUILD = 415234

        /** The seed of an album's generated cover: the same album gets the same picture everywhere. */
        fun seedOf(artist: String, album: String) = (artist.trim() + "|" + album.trim()).lowercase()
    }
}
