// Stand-in for androidx.core's FontsContractCompat.FontInfo: a fetched font's file and result code.
package compat

import android.net.Uri

class FontInfo(val uri: Uri, val resultCode: Int)
