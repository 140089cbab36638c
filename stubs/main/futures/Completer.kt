// Stand-in for androidx.concurrent's CallbackToFutureAdapter: a completer and the future it sets.
package futures

import java.util.concurrent.CompletableFuture

class CompleterFuture : CompletableFuture<Any?>()

class Completer(val future: CompleterFuture = CompleterFuture()) {
    fun set(value: Any?): Boolean = future.complete(value)

    fun setException(error: Throwable): Boolean = future.completeExceptionally(error)
}
