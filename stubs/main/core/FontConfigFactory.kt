// Stand-in for EmojiCompat's default font config lookup, its config and its metadata loader.
package core

import android.content.Context
import callbacks.MetadataLoadCallback

interface MetadataRepoLoader {
    fun load(callback: MetadataLoadCallback)
}

class FontConfig(val loader: MetadataRepoLoader)

object FontConfigFactory {
    /** The config `create` answers: null when no font provider is available. */
    @JvmField
    var config: FontConfig? = null

    @JvmStatic
    fun create(context: Context): FontConfig? = config
}
