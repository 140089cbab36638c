// Stand-in for the barcode scanner's settings (obfuscated names kept): `c` result callback
// (results, image, width, height), `k` last values, `n` scan window, `o` speed, `q` return image.
package H5

import I5.c_2

class m_2(
    val c: (List<Any?>, Any?, Int, Int) -> Unit,
    val n: FloatArray?,
    val o: c_2,
    val q: Boolean,
) {
    var k: List<String> = emptyList()
}
