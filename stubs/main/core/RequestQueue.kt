// Stand-in for a library's request queue: the pending request and its lock; `submit` is the library's.
package core

abstract class RequestQueue {
    val lock = Any()
    var pendingTask: Any? = null
    var pendingRequest: Any? = null

    abstract fun submit(request: Any)
}
