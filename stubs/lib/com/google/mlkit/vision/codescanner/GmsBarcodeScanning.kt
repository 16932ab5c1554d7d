// Stand-in for ML Kit's Google code scanner (no Play Services or camera here): the "camera" is the
// image file named by the system property branonix.camera, decoded with ZXing. With no image the
// scan fails the way it does on a phone without a camera.
package com.google.mlkit.vision.codescanner

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.io.File
import javax.imageio.ImageIO
import kotlin.concurrent.thread

class GmsBarcodeScannerOptions private constructor(val formats: List<Int>) {
    class Builder {
        private var formats = listOf(Barcode.FORMAT_QR_CODE)
        fun setBarcodeFormats(format: Int, vararg more: Int) = apply { formats = listOf(format) + more.toList() }
        fun build() = GmsBarcodeScannerOptions(formats)
    }
}

class GmsBarcodeScanner internal constructor(private val options: GmsBarcodeScannerOptions) {
    fun startScan(): Task<Barcode> {
        val task = Task<Barcode>()
        thread(isDaemon = true) {
            try {
                val file = System.getProperty("branonix.camera")?.let(::File)?.takeIf { it.isFile }
                    ?: throw IllegalStateException("This device has no camera")
                val image = ImageIO.read(file) ?: throw IllegalStateException("The camera gave no picture")
                val pixels = image.getRGB(0, 0, image.width, image.height, null, 0, image.width)
                val bitmap = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(image.width, image.height, pixels)))
                val hints = mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE))
                task.complete(Barcode(MultiFormatReader().decode(bitmap, hints).text), null)
            } catch (e: com.google.zxing.NotFoundException) {
                task.complete(null, IllegalStateException("No code in view"))
            } catch (e: Exception) {
                task.complete(null, e)
            }
        }
        return task
    }
}

object GmsBarcodeScanning {
    fun getClient(context: Context, options: GmsBarcodeScannerOptions) = GmsBarcodeScanner(options)
}
