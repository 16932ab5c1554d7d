/*
 * Builds the app's dark Material theme with the Figtree font, which is fetched through the
 * downloadable-fonts provider, and derives accent colors from cover art. coverColor returns a
 * placeholder state at once. A LaunchedEffect then loads a 24-pixel copy of the image through
 * Coil's singleton loader and reduces it with strongestColor. The result goes into colorCache, a
 * HashMap shared by every call, and into the state, so the composable recomposes with the final
 * color. Items without art get a stable hue from colorFromKey instead.
 */
package com.branonix.mobile.ui

import android.graphics.Bitmap
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.googlefonts.Font
import androidx.compose.ui.text.googlefonts.GoogleFont
import coil3.PlatformContext
import coil3.SingletonImageLoader
import coil3.request.ImageRequest
import coil3.request.SuccessResult
import coil3.toBitmap
import com.branonix.mobile.R
import com.branonix.mobile.data.pcUrl
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.max

/**
 * The certificate array lets the platform verify the provider package before any Figtree weight is
 * downloaded.
 */
private val provider = GoogleFont.Provider(
    providerAuthority = "com.google.android.gms.fonts",
    providerPackage = "com.google.android.gms",
    certificates = R.array.com_google_android_gms_fonts_certs,
)
private val googleFigtree =
    GoogleFont("Figtree")

/** Figtree via Google Fonts (downloadable provider, no bundled font file). */
val figtree = FontFamily(
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.Normal),
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.Medium),
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.SemiBold),
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.Bold),
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.ExtraBold),
    Font(googleFont = googleFigtree, fontProvider = provider, weight = FontWeight.Black),
)

/**
 * Puts a fixed dark color scheme and the merged typography below around content.
 */
@Composable
fun BranonixTheme(content: @Composable () -> Unit) {
    val scheme = darkColorScheme(
        primary = C.green,
        onPrimary = Color.Black,
        background = C.bg,
        onBackground = C.text,
        surface = C.base,
        onSurface = C.text,
        surfaceVariant = C.elev,
        onSurfaceVariant = C.sub,
        outline = C.grey,
        surfaceContainer = C.elev,
        surfaceContainerHigh = C.elev2,
    )
    // Merge Figtree and the text color into the headline, title, body and label styles;
    // the display styles and headlineLarge keep the current theme's.
    val f = TextStyle(fontFamily = figtree, color = C.text)
    // MaterialTheme.typography is read at the call site, so these styles extend the enclosing
    // theme's typography, or the default one when nothing encloses this call.
    val t = MaterialTheme.typography.let { base ->
        base.copy(
            headlineMedium = base.headlineMedium.merge(f),
            headlineSmall = base.headlineSmall.merge(f),
            titleLarge = base.titleLarge.merge(f),
            titleMedium = base.titleMedium.merge(f),
            titleSmall = base.titleSmall.merge(f),
            bodyLarge = base.bodyLarge.merge(f),
            bodyMedium = base.bodyMedium.merge(f),
            bodySmall = base.bodySmall.merge(f),
            labelLarge = base.labelLarge.merge(f),
            labelMedium = base.labelMedium.merge(f),
            labelSmall = base.labelSmall.merge(f),
        )
    }
    MaterialTheme(colorScheme = scheme, typography = t, content = content)
}

/** Colors already derived from cover images, keyed by art. */
private val colorCache = HashMap<String, Color>()

/** Accent color of a cover: a cached or neutral grey value until the image has been
 *  loaded and analysed; a hue from [fallbackKey] when there is no art. */
@Composable
fun coverColor(art: String?, fallbackKey: String = ""): Color {
    val context = LocalContext.current
    // Keyed on art, so a new cover resets the state. The initial value is the fallback hue when
    // there is no art, else the cached color, else grey until loading finishes.
    val state = remember(art) { mutableStateOf(if (art == null) colorFromKey(fallbackKey) else (colorCache[art] ?: C.grey)) }
    LaunchedEffect(art) {
        // With no art or a cached entry, the initial value is already final, so no load is needed.
        if (art == null || colorCache.containsKey(art)) return@LaunchedEffect
        val c = withContext(Dispatchers.Default) {
            val loader = SingletonImageLoader.get(PlatformContext.INSTANCE)
            // A 24-pixel request keeps decoding cheap, since strongestColor only samples a 24×24
            // grid.
            val req = ImageRequest.Builder(PlatformContext.INSTANCE).data(pcUrl(art)).size(24).build()
            val res = loader.execute(req)
            // Any non-success result yields null. Pixels are copied row by row into an ARGB_8888
            // bitmap: with width 24, index 50 maps to x = 2, y = 2.
            val bmp = (res as? SuccessResult)?.image?.toBitmap()?.let { b -> Bitmap.createBitmap(IntArray(b.width * b.height) { b.getColor(it % b.width, it / b.width) }, b.width, b.height, Bitmap.Config.ARGB_8888) }
            if (bmp != null) strongestColor(bmp) else null
        }
        // On failure the grey placeholder stays and nothing is cached, so a later composition with
        // the same art tries again.
        if (c != null) {
            colorCache[art] = c
            state.value = c
        }
    }
    return state.value
}

/**
 * Example: a hashCode of -1 becomes 4294967295, and 4294967295 % 360 = 255, so the hue is 255°.
 */
fun colorFromKey(key: String): Color {
    // Unsigned hash -> hue in [0,360); always non-negative regardless of the key's sign.
    val hash = key.hashCode().toLong() and 0xFFFFFFFFL
    val hue = (hash % 360).toFloat()
    return Color.hsl(hue, 0.45f, 0.32f)
}

/** Hue-buckets the pixels weighted by saturation and mid lightness, then takes the heaviest
 *  bucket's average (or the overall average) and scales it into a mid-dark range. */
private fun strongestColor(bmp: Bitmap): Color {
    val small = Bitmap.createScaledBitmap(bmp, 24, 24, true)
    data class Bin(var r: Double = 0.0, var g: Double = 0.0, var b: Double = 0.0, var w: Double = 0.0)
    // There are twelve 30° hue sectors; "all" holds the unweighted sum over every pixel.
    val bins = Array(12) { Bin() }
    val all = Bin()
    for (y in 0 until 24) for (x in 0 until 24) {
        val p = small.getPixel(x, y)
        val r = ((p shr 16) and 0xFF).toDouble()
        val g = ((p shr 8) and 0xFF).toDouble()
        val b = (p and 0xFF).toDouble()
        val mx = maxOf(r, g, b) / 255.0
        val mn = minOf(r, g, b) / 255.0
        val l = (mx + mn) / 2
        val sat = if (mx == mn) 0.0 else { val d = mx - mn; d / (1 - abs(2 * l - 1)) }
        val h = if (mx == mn) 0.0 else {
            val d = mx - mn
            val hh = when (mx) {
                // The % 6 keeps red-sector hues within one turn, and negative results are wrapped
                // by adding 360 below.
                r / 255 -> ((g - b) / 255 / d) % 6
                g / 255 -> (b - r) / 255 / d + 2
                else -> (r - g) / 255 / d + 4
            }
            (hh * 60).let { if (it < 0) it + 360 else it }
        }
        // Weight peaks at mid lightness. With saturation 1, l = 0.5 gives 1 and l = 0.8 gives
        // 0.52; black or white never go below 0.2 × saturation. Pixels at 0.08 or less count only
        // toward the overall average.
        val w = sat * (1 - abs(l - 0.5) * 1.6)
        all.r += r; all.g += g; all.b += b; all.w++
        if (w > 0.08) { val bin = bins[((h / 30).toInt()) % 12]; bin.r += r * w; bin.g += g * w; bin.b += b * w; bin.w += w }
    }
    val winner = bins.maxBy { it.w }
    // The winning bin needs a total weight above 0.04 × 576 pixels = 23.04; otherwise the plain
    // mean of all pixels is used.
    val (rr, gg, bb) = if (winner.w > 0.04 * all.w) Triple(winner.r / winner.w, winner.g / winner.w, winner.b / winner.w)
        else Triple(all.r / all.w, all.g / all.w, all.b / all.w)
    val mx = maxOf(rr, gg, bb)
    // Brings the brightest channel into 70–160 while keeping the ratios: a maximum of 200 scales
    // by 0.8, and a maximum of 35 scales by 2.
    val scale = when {
        mx > 160 -> 160 / mx
        mx < 70 -> 70 / max(mx, 1.0)
        else -> 1.0
    }
    return Color((rr * scale).coerceAtMost(255.0).toInt(), (gg * scale).coerceAtMost(255.0).toInt(), (bb * scale).coerceAtMost(255.0).toInt())
}
