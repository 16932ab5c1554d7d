/*
 * One job's id, its state text, and its optional progress and error.
 */
package com.branonix.mobile.data

// --- Remote download jobs ---
data class GetJob(
    val id: Int, val key: String, val title: String, val state: String,
    val percent: Int?, val error: String?, val diskId: String?, val album: String? = null,
) {
    /**
     * Only these four state strings count as busy.
     */
    val busy: Boolean get() = state in listOf("queued", "finding", "downloading", "saving")
}
