// Stand-in for EmojiCompat's font request metadata loader; the font fetch is the library's.
package app.dispatch

import android.content.Context
import callbacks.MetadataLoadCallback
import compat.FontInfo
import core.MetadataRepoLoader
import java.util.concurrent.Executor

abstract class FontMetadataLoader(val context: Context) : MetadataRepoLoader {
    val lock = Any()
    var executor: Executor? = null
    var callback: MetadataLoadCallback? = null

    abstract fun fetchFont(): FontInfo

    override fun load(callback: MetadataLoadCallback) {
        synchronized(lock) { this.callback = callback }
    }

    fun cleanUp() {
        synchronized(lock) { callback = null }
    }
}
