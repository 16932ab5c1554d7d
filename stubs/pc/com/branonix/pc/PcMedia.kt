// Stand-in for the Branonix PC app (not the real thing): the media it makes instead of reading files from disk:
// cover pictures, a short tone for each song's stream, the pairing QR image and the app build it offers.
package com.branonix.pc

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO
import kotlin.math.PI
import kotlin.math.sin

object PcMedia {
    /** A square cover in a colour of its own for each seed, with a disc in the middle. */
    fun cover(seed: String, size: Int = 256): ByteArray {
        val hue = Math.floorMod(seed.hashCode(), 360) / 360f
        val img = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
        val g = img.createGraphics()
        g.color = Color.getHSBColor(hue, 0.55f, 0.75f)
        g.fillRect(0, 0, size, size)
        g.color = Color.getHSBColor(hue, 0.30f, 0.95f)
        g.fillOval(size / 4, size / 4, size / 2, size / 2)
        g.color = Color.getHSBColor(hue, 0.60f, 0.35f)
        g.fillOval(size * 7 / 16, size * 7 / 16, size / 8, size / 8)
        g.dispose()
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** One second of a song's own tone as 8-bit mono WAV; the data-saver copy is at a lower rate. */
    fun tone(seed: String, lowRate: Boolean): ByteArray {
        val rate = if (lowRate) 8000 else 16000
        val hz = 220 + Math.floorMod(seed.hashCode(), 440)
        val data = ByteArray(rate) { i -> (128 + 60 * sin(2 * PI * hz * i / rate)).toInt().toByte() }
        val out = ByteArrayOutputStream()
        fun int(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun short(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        out.write("RIFF".toByteArray()); int(36 + data.size); out.write("WAVEfmt ".toByteArray())
        int(16); short(1); short(1); int(rate); int(rate); short(1); short(8)
        out.write("data".toByteArray()); int(data.size); out.write(data)
        return out.toByteArray()
    }

    /** The pairing QR code as a PNG file. */
    fun qr(text: String, file: File) {
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 360, 360, mapOf(EncodeHintType.MARGIN to 2))
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until m.height) for (x in 0 until m.width) img.setRGB(x, y, if (m.get(x, y)) 0x000000 else 0xFFFFFF)
        file.absoluteFile.parentFile?.mkdirs()
        ImageIO.write(img, "png", file)
    }

    /** The app build the PC offers: a zip (as an APK is) naming its version. */
    fun apk(versionCode: Int, versionName: String): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { z ->
            z.putNextEntry(ZipEntry("META-INF/branonix-build.txt"))
            z.write("Branonix mobile $versionName ($versionCode), sent by the Branonix PC stand-in\n".toByteArray())
            z.closeEntry()
            z.putNextEntry(ZipEntry("assets/padding.bin"))
            z.write(ByteArray(64 * 1024).also { java.util.Random(versionCode.toLong()).nextBytes(it) })
            z.closeEntry()
        }
        return out.toByteArray()
    }
}
