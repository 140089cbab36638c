// Stand-in for androidx.core's TypefaceCompat implementation (the host sets it).
package typefaces

import android.content.Context
import android.graphics.Typeface
import compat.FontInfo

interface TypefaceImpl {
    fun createFromFontInfo(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?
}

object TypefaceFactory {
    @JvmStatic
    lateinit var impl: TypefaceImpl
}
