/*
 * Checks whether the paired PC offers a newer build and installs the APK it serves, publishing
 * every step through one StateFlow of UpdateState for observers. check reads /api/app and records
 * any newer version; canInstall and allowInstallsIntent cover the one-time permission to install
 * from this app; install streams the APK into a PackageInstaller session and commits it with a
 * broadcast aimed at UpdateReceiver. installed and failed then update the same state from outside
 * the class.
 */
package com.branonix.mobile.data

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import com.branonix.mobile.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONObject

/**
 * App updates. Asks the paired PC whether it has a newer build of the
 * app and installs the APK it serves.
 */
class Updater(private val context: Context, private val net: Net) {

    /**
     * Only this class writes the state; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state

    suspend fun check() {
        if (!net.isPaired) return
        // An unpaired app returns earlier with the state untouched; otherwise an earlier message
        // is cleared while the check runs.
        _state.value = _state.value.copy(message = null, checking = true)
        runCatching {
            JSONObject(net.get("/api/app"))
        }.onSuccess { info ->
            val code = info.optInt("versionCode")
            // optInt gives 0 when versionCode is absent, so such a reply never counts as newer; a
            // PC code of 42 against this build's 41 becomes an offer.
            _state.value = if (code > BuildConfig.VERSION_CODE) {
                _state.value.copy(
                    versionName = info.optString("versionName", "new"),
                    versionCode = code,
                    checking = false,
                    checkedAt = System.currentTimeMillis()
                )
            } else {
                // A fresh UpdateState drops any earlier offer, progress or message, keeping only
                // the check time.
                UpdateState(checkedAt = System.currentTimeMillis())
            }
        }.onFailure {
            // A failed request keeps any earlier offer, adds no message and leaves checkedAt
            // unchanged.
            _state.value = _state.value.copy(checking = false)
        }
    }

    /** Android requires "install from this source" to be granted by the
     *  user once per app. */
    fun canInstall(): Boolean =
        context.packageManager.canRequestPackageInstalls()

    /**
     * FLAG_ACTIVITY_NEW_TASK is needed because the Context may not be an Activity.
     */
    fun allowInstallsIntent(): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Download the PC's copy of our APK and hand it to the installer. */
    suspend fun install() {
        withContext(Dispatchers.IO) {
            _state.value = _state.value.copy(progress = 0f, message = null)
            // Stays -1 until a session exists, so the catch block abandons only a session that was
            // actually created.
            var sessionId = -1
            try {
                val installer = context.packageManager.packageInstaller
                val params = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL
                ).apply {
                    setAppPackageName(context.packageName)
                    // Ask the installer not to require user confirmation.
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
                sessionId = installer.createSession(params)
                installer.openSession(sessionId).use { session ->
                    val response = net.client.newCall(
                        Request.Builder().url(pcUrl("/api/app/apk")).build()
                    ).execute()
                    response.use {
                        if (!it.isSuccessful) throw HttpError(
                            it.code,
                            "Your PC doesn't have an update to send (${it.code}).",
                        )
                        val body = it.body!!
                        // contentLength is -1 when the server sends no length; that value also
                        // goes to openWrite as the size.
                        val total = body.contentLength()
                        session.openWrite("branonix.apk", 0, total).use { out ->
                            val stream = body.byteStream()
                            val buffer = ByteArray(256 * 1024)
                            var written = 0L
                            while (true) {
                                val n = stream.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                written += n
                                // Progress moves only when the length is known: 1 MB written of 4
                                // MB gives 0.25; otherwise it stays at 0.
                                if (total > 0) _state.value =
                                    _state.value.copy(progress = written.toFloat() / total)
                            }
                            // Flushes the written bytes to storage before the session is
                            // committed.
                            session.fsync(out)
                        }
                    }
                    // Using sessionId as the request code keeps each session's PendingIntent
                    // separate; FLAG_MUTABLE lets the installer add its status extras.
                    val intent = PendingIntent.getBroadcast(
                        context, sessionId,
                        Intent(context, UpdateReceiver::class.java),
                        PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                    session.commit(intent.intentSender)
                }
            } catch (e: Exception) {
                // a session the download didn't fill is given up, not left staged
                if (sessionId >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                // A non-success reply shows the HttpError text; progress goes to null so no
                // progress is shown.
                _state.value = _state.value.copy(
                    progress = null,
                    message = e.message ?: "The update didn't download.",
                )
            }
        }
    }

    /** The installer put the new build in place: nothing to offer any more. */
    internal fun installed() { _state.value = UpdateState(checkedAt = System.currentTimeMillis()) }

    /** Reports a failed install. */
    internal fun failed(message: String) {
        // Keeps any version offer, so the install can be tried again.
        _state.value = _state.value.copy(progress = null, message = message)
    }
}
