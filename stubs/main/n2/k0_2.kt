// Stand-in for the barcode scanner's barcode-to-map conversion (obfuscated name kept).
package n2

import v3.f_2

object k0_2 {
    @JvmStatic
    fun b(barcode: f_2): Map<String, Any?> = mapOf("rawValue" to barcode.a.m())
}
