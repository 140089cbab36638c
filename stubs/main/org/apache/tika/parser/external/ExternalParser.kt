// Stand-in for Apache Tika's external parser internals (its parse step `c` is the library's).
package org.apache.tika.parser.external

import java.io.InputStream
import org.apache.tika.metadata.Metadata

interface ExternalParser {
    companion object {
        @JvmStatic
        fun c(parser: ExternalParser?, stream: InputStream?, metadata: Metadata?) {}
    }
}
