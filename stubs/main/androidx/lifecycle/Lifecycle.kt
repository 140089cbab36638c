// Stand-in for androidx.lifecycle's process lifecycle internals (obfuscated names kept).
package androidx.lifecycle

/** An observer of a camera's state data. */
interface G_2

/** Lifecycle events. */
enum class n_2 { ON_PAUSE, ON_STOP }

/** Receives lifecycle events (`e` handles one). */
interface LifecycleRegistry {
    fun e(event: n_2)
}

/** The process lifecycle owner: `W` started count, `X` resumed count, `Y` pause sent, `Z` stop sent. */
class K_2(val b0: LifecycleRegistry) {
    var W = 0
    var X = 0
    var Y = false
    var Z = false
}
