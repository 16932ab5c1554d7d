/*
 * Click action that appends one track to the player queue, then passes "Added to queue" to the
 * repo's say.
 */
package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track
import kotlin.collections.listOf

internal class SearchAddToQueueAction(
    private val app: BranonixApp,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        app.player.addToQueue(listOf(track))
        app.repo.say("Added to queue")
    }
}
