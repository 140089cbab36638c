// Stand-in for the barcode scanner's barcode-to-map conversion.
package scanner

import com.google.mlkit.vision.barcode.common.Barcode

object BarcodeMaps {
    @JvmStatic
    fun toMap(barcode: Barcode): Map<String, Any?> = mapOf("rawValue" to barcode.rawValue)
}
