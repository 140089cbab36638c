// Stand-in for EmojiCompat's metadata loader callback.
package callbacks

import support.MetadataRepo

interface MetadataLoadCallback {
    fun onLoaded(repo: MetadataRepo)

    fun onFailed(error: Throwable)
}
