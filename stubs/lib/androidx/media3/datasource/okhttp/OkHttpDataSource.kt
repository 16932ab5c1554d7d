// Stand-in for androidx.media3.datasource.okhttp.OkHttpDataSource (Google's Maven isn't
// reachable here): an HTTP GET through the given OkHttp Call.Factory (so the app's
// interceptor routes branonix.pc URLs to the PC with the device key).
package androidx.media3.datasource.okhttp

import androidx.media3.common.C
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

class OkHttpDataSource private constructor(private val callFactory: Call.Factory) : DataSource {
    private var response: Response? = null

    override fun open(dataSpec: DataSpec): Long {
        val res = callFactory.newCall(Request.Builder().url(dataSpec.uri.toString()).build()).execute()
        if (!res.isSuccessful) { res.close(); throw IOException("HTTP ${res.code} for ${dataSpec.uri}") }
        response = res
        return res.body?.contentLength()?.takeIf { it >= 0 } ?: C.LENGTH_UNSET
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val n = response?.body?.byteStream()?.read(buffer, offset, length) ?: -1
        return if (n < 0) C.RESULT_END_OF_INPUT else n
    }

    override fun close() { response?.close(); response = null }

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        override fun createDataSource(): DataSource = OkHttpDataSource(callFactory)
    }
}
