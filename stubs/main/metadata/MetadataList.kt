// Stand-in for EmojiCompat's emoji metadata list (the parsing is the library's).
package metadata

import java.nio.ByteBuffer

class MetadataList {
    companion object {
        @JvmStatic
        fun read(buffer: ByteBuffer): MetadataList = MetadataList()
    }
}
