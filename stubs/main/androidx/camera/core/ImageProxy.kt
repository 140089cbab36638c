// Stand-in for CameraX's image proxy (an AAR, not served): its size; close is the library's.
package androidx.camera.core

abstract class ImageProxy(val width: Int, val height: Int) {
    abstract fun close()
}
