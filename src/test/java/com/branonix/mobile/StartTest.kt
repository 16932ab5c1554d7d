/*
 * A Robolectric test that the application built from the manifest starts unpaired with its parts
 * already wired together, and that the main activity can be set up and taken through its whole
 * lifecycle.
 */
package com.branonix.mobile

import com.branonix.mobile.data.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun appFromTheManifestStartsUnpaired() {
        val app = RuntimeEnvironment.getApplication() as BranonixApp
        assertFalse(app.net.isPaired)
        assertEquals(Status.Unpaired, app.net.state.value.status)
        // Connect holds the very same player instance the app does, so both control one playback.
        assertSame(app.player, app.connect.player)
        assertNotNull(app.repo.me.value)
        assertNotNull(app.getSongs.jobs.value)
        assertNotNull(app.updater.state.value)
        assertNotNull(app.remoteVolume.shown)

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertNotNull(activity.get().content)
        // The rest of the lifecycle is run so that pause, stop and destroy code runs in the test
        // too.
        activity.pause().stop().destroy()
    }
}
