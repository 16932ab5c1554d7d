package com.branonix.mobile.ui

// Shared no-op handler passed to the catalog rows.
internal object ArtistNoopAction : () -> Unit {
    /**
     * Does nothing on purpose; one shared instance serves every row.
     */
    override fun invoke() {}
}
