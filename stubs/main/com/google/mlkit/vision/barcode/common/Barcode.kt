// Stand-in for ML Kit's barcode (an AAR, not served): its raw value and bounding box.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode(val rawValue: String?, val boundingBox: Rect?)
