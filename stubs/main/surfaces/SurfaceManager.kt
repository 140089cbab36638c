// Stand-in for CameraX's surface manager: its outputs; attach is the library's.
package surfaces

import processing.OutputSurface

abstract class SurfaceManager(val outputs: Any?) {
    abstract fun attach(surface: OutputSurface?, entry: Map.Entry<*, *>?)
}
