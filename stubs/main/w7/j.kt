// Stand-in for Kotlin's collection sorting as the scanner's code calls it (obfuscated name kept).
package w7

object j {
    @JvmStatic
    fun <T : Comparable<T>> y(values: Iterable<T>): List<T> = values.sorted()
}
