// Stand-in for CameraX's image proxy (obfuscated names kept): `c0` width, `b0` height; close is the library's.
package C

abstract class u0_2(val c0: Int, val b0: Int) {
    abstract fun close()
}
