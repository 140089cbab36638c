// Stand-in for EmojiCompat's background font loader: the context it loads for.
package app.dispatch

import android.content.Context

class EmojiFontLoader(val context: Context)
