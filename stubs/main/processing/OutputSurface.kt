// Stand-in for a CameraX processing output surface.
package processing

interface OutputSurface {
    fun invalidate()
}
