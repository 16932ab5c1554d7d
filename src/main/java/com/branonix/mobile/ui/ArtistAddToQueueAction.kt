package com.branonix.mobile.ui

import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.Track

// Row handler: appends a single track to the play queue and reports it.
internal class ArtistAddToQueueAction(
    private val app: BranonixApp,
    private val track: Track,
) : () -> Unit {
    override fun invoke() {
        // addToQueue takes a list, so the single track is wrapped.
        app.player.addToQueue(listOf(track))
        app.repo.say("Added to queue")
    }
}
