// Stand-in for EmojiCompat's metadata repo: a typeface and its emoji metadata.
package support

import android.graphics.Typeface
import metadata.MetadataList

class MetadataRepo(val typeface: Typeface, val metadataList: MetadataList)
