// Stand-in for a library's pending task result: settles once and then runs its waiting actions.
package tasks

class PendingResult {
    private var settled = false
    private var successful = false
    private val waiting = ArrayList<Runnable>()

    fun isSuccessful(): Boolean = synchronized(this) { successful }

    fun succeed() = settle(true)

    fun fail(cause: Throwable?) = settle(false)

    /** Runs action once the result is settled, at once if it already is. */
    fun whenDone(action: Runnable) {
        val now = synchronized(this) { settled.also { if (!it) waiting.add(action) } }
        if (now) action.run()
    }

    private fun settle(success: Boolean) {
        val actions = synchronized(this) {
            if (settled) return
            settled = true
            successful = success
            waiting.toList().also { waiting.clear() }
        }
        actions.forEach { it.run() }
    }
}
