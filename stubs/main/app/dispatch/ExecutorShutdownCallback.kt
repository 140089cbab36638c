// Stand-in for EmojiCompat's load callback that shuts its executor down once the load ends.
package app.dispatch

import callbacks.MetadataLoadCallback
import java.util.concurrent.ThreadPoolExecutor
import support.MetadataRepo

class ExecutorShutdownCallback(
    private val callback: MetadataLoadCallback,
    private val executor: ThreadPoolExecutor,
) : MetadataLoadCallback {
    override fun onLoaded(repo: MetadataRepo) {
        try {
            callback.onLoaded(repo)
        } finally {
            executor.shutdown()
        }
    }

    override fun onFailed(error: Throwable) {
        try {
            callback.onFailed(error)
        } finally {
            executor.shutdown()
        }
    }
}
