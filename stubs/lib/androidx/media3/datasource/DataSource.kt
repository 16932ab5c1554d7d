// Stand-in for androidx.media3.datasource's DataSource and DataSpec (Google's Maven isn't
// reachable here): a readable stream opened from a URI, made by a Factory.
package androidx.media3.datasource

import android.net.Uri

/**
 * Only a URI: media3's DataSpec also carries position, length and flags.
 */
class DataSpec(val uri: Uri)

interface DataSource {
    /** Opens the stream; returns its length or C.LENGTH_UNSET; throws IOException on failure. */
    fun open(dataSpec: DataSpec): Long
    /** Reads up to [length] bytes, or C.RESULT_END_OF_INPUT at the end. */
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
