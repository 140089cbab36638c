// Stand-in for a task completion source: a future that `complete(value)` settles.
package completion

import java.util.concurrent.CompletableFuture

class CompletionSource : CompletableFuture<Any?>()
