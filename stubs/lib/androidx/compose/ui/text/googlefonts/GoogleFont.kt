// Stand-in for androidx.compose.ui.text.googlefonts (no Play Services font provider here):
// a Google font resolves to the system font family of the same name.
package androidx.compose.ui.text.googlefonts

import androidx.compose.ui.text.ExperimentalTextApi
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.SystemFont

class GoogleFont(val name: String) {
    class Provider(val providerAuthority: String, val providerPackage: String, val certificates: Int)
}

@OptIn(ExperimentalTextApi::class)
fun Font(
    googleFont: GoogleFont,
    fontProvider: GoogleFont.Provider,
    weight: FontWeight = FontWeight.W400,
    style: FontStyle = FontStyle.Normal,
): Font = SystemFont(googleFont.name, weight, style)
