/*
 * Renders the pairing screen and turns either a scanned QR payload or a typed address and code
 * into one call to app.net.pair, showing a spinner and any failure text. The typed values, the
 * busy flag and the error message are remembered state that survives recomposition. The QR path
 * hands the raw text to Net.parseQr and then calls the same local pair helper as the Connect
 * button. While busy is true, both buttons are disabled, so at most one pairing request runs at a
 * time. BigButton and Field are the styled controls the screen is built from.
 */
package com.branonix.mobile.ui

import android.content.Context
import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MusicNote
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.branonix.mobile.BranonixApp
import com.branonix.mobile.data.ConnState
import com.branonix.mobile.data.Net
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pairing screen: scan the QR code Branonix shows on the PC, or type the address and code.
 */
@Composable
fun ConnectScreen(conn: ConnState) {
    val app = LocalApp.current
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    var address by remember { mutableStateOf("") }   // LAN (192.168.x.x:7747) or public URL
    var code by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Seeded once from conn.error; remember has no key, so later changes to conn.error do not
    // replace it while this screen stays composed.
    var error by remember { mutableStateOf<String?>(conn.error) }
    // Build.MODEL is read once per composition lifetime; the fallback is used only when the
    // platform reports null.
    val deviceName = remember { android.os.Build.MODEL ?: "Android phone" }

    // urls is a list because a scanned code can carry several addresses, while the typed path
    // passes just one; c is the pairing code.
    fun pair(urls: List<String>, c: String) {
        // Clearing error first means a stale message never sits beside the spinner of a new
        // attempt.
        busy = true; error = null
        // The coroutine is tied to this composition, so leaving the screen cancels an in-flight
        // pair.
        scope.launch {
            // Only a failed Result changes error; an exception whose message is null leaves no
            // text on screen.
            app.net.pair(urls, c, deviceName).onFailure { error = it.message }
            // Runs after pair returns, whether it succeeded or failed, re-enabling both buttons.
            busy = false
        }
    }

    // ML Kit code scanner provided by Google Play services.
    fun scan() {
        val options = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
            .build()
        // The scanner UI comes from Google Play services, so this screen needs no camera
        // permission or preview of its own.
        GmsBarcodeScanning.getClient(ctx, options).startScan()
            .addOnSuccessListener { barcode ->
                val parsed = Net.parseQr(barcode.rawValue.orEmpty())
                // parseQr returns null for anything that is not a pairing payload; otherwise first
                // is the code and second is the address list, swapped into pair's argument order.
                if (parsed == null) {
                    error = "That isn't a Branonix pairing code. On your PC open Settings → Phone → Pair a phone."
                } else pair(parsed.second, parsed.first)
            }
            .addOnFailureListener { e -> error = "Couldn't open the camera scanner (${e.message}). Type the address and code instead." }
    }

    // The lambda is rebuilt only when ctx, scope or app changes, so the scan button keeps the same
    // onClick across recompositions.
    val scanQr = remember(ctx, scope, app) { { scan() } }

    // The gradient fades from dark green to the screen background over the first 1400 px, then
    // stays flat.
    Box(Modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Color(0xFF1B3A28), C.bg), startY = 0f, endY = 1400f))) {
        // Modifier order matters: insets and IME padding come before verticalScroll, so the fields
        // can still be scrolled into view above the keyboard, and the inner 24 dp padding scrolls
        // with the content.
        Column(
            Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(48.dp))
            Box(
                Modifier.size(72.dp).background(C.green, CircleShape),
                contentAlignment = Alignment.Center,
            ) { Icon(Icons.Rounded.MusicNote, null, Modifier.size(40.dp), tint = Color.Black) }
            Spacer(Modifier.height(20.dp))
            Text("Connect to Branonix", style = T.hero, textAlign = TextAlign.Center)
            Spacer(Modifier.height(10.dp))
            Text(
                "Your music plays from your PC, at home or anywhere. On your PC, open Branonix → Settings → " +
                    "Phone, turn on Phone access and choose Pair a phone.",
                style = T.sub.copy(fontSize = T.row.fontSize),
                textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(32.dp))

            BigButton(text = "Scan QR code", icon = Icons.Rounded.QrCodeScanner, enabled = !busy, onClick = scanQr)

            Spacer(Modifier.height(28.dp))
            Text("or type it in", style = T.small)
            Spacer(Modifier.height(12.dp))

            Field(address, { address = it }, "PC address", "e.g. 192.168.1.20:7747 or https://you.duckdns.org",
                type = KeyboardType.Uri)
            Spacer(Modifier.height(10.dp))
            // Non-digits are dropped before the length cap, so pasting "12 34-567" yields
            // "123456".
            Field(code, { code = it.filter(Char::isDigit).take(6) }, "6-digit code", "Shown on your PC",
                type = KeyboardType.NumberPassword)
            Spacer(Modifier.height(18.dp))

            // The address is only checked for being non-blank and is passed untrimmed; the code
            // must be exactly six digits.
            val canGo = !busy && address.isNotBlank() && code.length == 6
            BigButton(text = "Connect", icon = null, enabled = canGo, light = true, onClick = { pair(listOf(address), code) })

            Spacer(Modifier.height(20.dp))
            // The spinner and the error text share this slot, and the error is cleared while a
            // request is running.
            if (busy) CircularProgressIndicator(Modifier.size(28.dp), color = C.green, strokeWidth = 3.dp)
            error?.let {
                Text(it, style = T.sub.copy(color = Color(0xFFF3727F)), textAlign = TextAlign.Center)
            }
        }
    }
}

/**
 * A disabled button keeps its layout but drops to 35% opacity and ignores taps; light switches the
 * fill from green to white, and RoundedCornerShape(50) gives a full pill shape.
 */
@Composable
private fun BigButton(text: String, icon: ImageVector?, enabled: Boolean, light: Boolean = false, onClick: () -> Unit) {
    val bg = if (light) Color.White else C.green
    Row(
        Modifier.fillMaxWidth().height(52.dp)
            .background(if (enabled) bg else bg.copy(alpha = 0.35f), RoundedCornerShape(50))
            .clickable(enabled = enabled, onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { Icon(icon, null, tint = Color.Black); Spacer(Modifier.size(10.dp)) }
        Text(text, style = T.row.copy(color = Color.Black, fontWeight = FontWeight.Bold))
    }
}

/**
 * Autocorrect is turned off so suggestions cannot alter typed addresses or codes; onChange
 * receives the raw text, so any filtering is up to the caller, as the code field does.
 */
@Composable
fun Field(value: String, onChange: (String) -> Unit, label: String, hint: String,
          type: KeyboardType = KeyboardType.Text) {
    OutlinedTextField(
        value = value, onValueChange = onChange, singleLine = true, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, placeholder = { Text(hint, color = C.dim) },
        keyboardOptions = KeyboardOptions(keyboardType = type, autoCorrectEnabled = false),
        shape = RoundedCornerShape(8.dp),
        colors = OutlinedTextFieldDefaults.colors(
            unfocusedBorderColor = C.grey, focusedBorderColor = C.text,
            unfocusedLabelColor = C.sub, focusedLabelColor = C.text,
            cursorColor = C.green,
            unfocusedContainerColor = C.elev.copy(alpha = 0.6f),
            focusedContainerColor = C.elev.copy(alpha = 0.6f),
        ),
    )
}
