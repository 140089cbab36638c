// Stand-in for CameraX's surface processor: its release flag and output; onReleased is the library's.
package processing

import core.FrameRequest

interface FrameOutput {
    fun submit(request: FrameRequest?)
}

abstract class SurfaceProcessor(val output: FrameOutput) {
    var released = false

    abstract fun onReleased()
}
