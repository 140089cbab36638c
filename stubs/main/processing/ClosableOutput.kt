// Stand-in for a CameraX processing output that can be closed.
package processing

interface ClosableOutput {
    fun close()
}
