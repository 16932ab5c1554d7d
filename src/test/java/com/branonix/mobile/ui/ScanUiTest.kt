/*
 * Walks through QR pairing, with a PNG file named by the branonix.camera property standing in for
 * a camera capture. With no property set the scanner can't open, a QR holding an unrelated link is
 * refused, and the PC's own pairing QR pairs the phone. The PC then removing the phone sends the
 * app back to the pairing form.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.branonix.mobile.TestPhone
import com.branonix.pc.PcMedia
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScanUiTest {
    @Test
    fun scanningThePcsQrPairsAndThePcRemovingThisPhoneBringsPairingBack() = TestPhone().use { phone ->
        val camera = File.createTempFile("camera", ".png")
        try {
            runAppTest {
                showApp()
                onNodeWithText("Scan QR code").performClick()
                // The property isn't set yet, so the scanner can't start and the app falls back to
                // asking for a typed address and code.
                waitForText("Couldn't open the camera scanner (This device has no camera). Type the address and code instead.")

                System.setProperty("branonix.camera", camera.path)
                // A readable QR whose content isn't a pairing link has to be refused with
                // directions to the PC's pairing page.
                PcMedia.qr("https://example.com/menu", camera)
                onNodeWithText("Scan QR code").performClick()
                waitForText("That isn't a Branonix pairing code. On your PC open Settings → Phone → Pair a phone.")

                phone.pc.writeQr(camera, listOf("http://127.0.0.1:${phone.pcPort}"))
                onNodeWithText("Scan QR code").performClick()
                waitForText("Recently added")
                // The scan has to register exactly one phone on the PC.
                assertEquals(1, phone.pc.pairedPhones().size)

                phone.pc.removeDevice()
                waitForText("Your PC removed this phone. Pair it again.")
                waitForText("Connect to Branonix")
            }
        } finally {
            // Cleared in finally, so a failing test doesn't leave later tests in the same JVM
            // reading the camera file.
            System.clearProperty("branonix.camera")
            camera.delete()
        }
    }
}
