// Stand-in for androidx.lifecycle's process lifecycle internals (AARs, not served); Lifecycle.Event is the real one.
package androidx.lifecycle

/** An observer of a camera's state data. */
interface Observer

/** Receives lifecycle events. */
interface LifecycleRegistry {
    fun handleLifecycleEvent(event: Lifecycle.Event)
}

/** The process lifecycle owner: its started and resumed counts and whether pause and stop were sent. */
class ProcessLifecycleOwner(val registry: LifecycleRegistry) {
    var startedCounter = 0
    var resumedCounter = 0
    var pauseSent = false
    var stopSent = false
}
