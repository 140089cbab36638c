// Stand-in for ML Kit's barcode (obfuscated names kept): `a` its source, `b` its bounding box.
package v3

import android.graphics.Rect

class f_2(val a: BarcodeSource, val b: Rect?)

/** The barcode's source; `m` is its raw value. */
interface BarcodeSource {
    fun m(): String?
}
