// Stand-in for a library's request batch: its registry and keys; flush is the library's.
package runtime

abstract class RequestBatch(val registry: Any, val keys: Any?) {
    abstract fun flush()
}
