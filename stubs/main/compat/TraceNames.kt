// Stand-in for androidx.core's TraceCompat section naming.
package compat

object TraceNames {
    @JvmStatic
    fun sectionName(name: String): String = name
}
