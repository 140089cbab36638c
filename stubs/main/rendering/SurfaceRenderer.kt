// Stand-in for CameraX's surface renderer: its release flag and output; onReleased is the library's.
package rendering

import processing.FrameOutput

abstract class SurfaceRenderer(val output: FrameOutput) {
    var released = false

    abstract fun onReleased()
}
