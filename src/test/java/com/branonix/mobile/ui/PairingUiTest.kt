/*
 * Drives pairing through the typed form against a TestPhone whose PC side holds the real code.
 * Connect stays disabled until six digits are typed, a wrong code shows an error and the form
 * stays, and the PC's code leads on to Home, which shows the PC's paused playback.
 */
package com.branonix.mobile.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import com.branonix.mobile.TestPhone
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class PairingUiTest {
    @Test
    fun pairsByTypedAddressAndCodeAndLandsOnHome() = TestPhone().use { phone ->
        runAppTest {
            showApp()
            waitForText("Connect to Branonix")
            // Both fields start empty, so Connect has to begin disabled.
            onNodeWithText("Connect").assertIsNotEnabled()
            onNodeWithText("PC address").performTextInput("127.0.0.1:${phone.pcPort}")
            onNodeWithText("6-digit code").performTextInput("12345")
            // Five digits are one short of the six the field asks for, so Connect stays disabled
            // even with the address filled in.
            onNodeWithText("Connect").assertIsNotEnabled()
            onNodeWithText("6-digit code").performTextClearance()
            // Picks a six-digit code that can't match the PC's: 000000, unless that is the real
            // code, then 111111, so the wrong-code branch runs whatever code the PC drew.
            val wrong = if (phone.pc.code == "000000") "111111" else "000000"
            onNodeWithText("6-digit code").performTextInput(wrong)
            onNodeWithText("Connect").assertIsEnabled().performClick()
            waitForText("That code isn't right", substring = true)

            onNodeWithText("6-digit code").performTextClearance()
            // Typing into the same field after clearing it checks that a failed attempt leaves the
            // form usable for a retry.
            onNodeWithText("6-digit code").performTextInput(phone.pc.code)
            onNodeWithText("Connect").performClick()
            waitForText("Recently added")
            waitForText("Your top artists")
            waitForText("Paused on Studio PC")
        }
    }
}
