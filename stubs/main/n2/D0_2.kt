// Stand-in for Kotlin's rounding as the scanner's code calls it (obfuscated name kept).
package n2

import kotlin.math.roundToInt

object D0_2 {
    @JvmStatic
    fun a(value: Float): Int = value.roundToInt()
}
