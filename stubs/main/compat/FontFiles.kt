// Stand-in for androidx.core's TypefaceCompatUtil: reads a font file into a buffer.
package compat

import android.content.Context
import android.net.Uri
import java.io.IOException
import java.nio.ByteBuffer

object FontFiles {
    /** The file's bytes, or null when it can't be opened. */
    @JvmStatic
    fun mmap(context: Context, uri: Uri): ByteBuffer? = try {
        context.contentResolver.openInputStream(uri)?.use { ByteBuffer.wrap(it.readBytes()) }
    } catch (e: IOException) {
        null
    }
}
