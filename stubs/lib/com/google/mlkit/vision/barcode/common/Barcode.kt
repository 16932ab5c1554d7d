// Stand-in for ML Kit's Barcode (Google's Maven isn't reachable here): what a scan read.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
