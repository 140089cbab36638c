// Stand-in for a CameraX resource that can be released.
package capture

interface Releasable {
    fun release()
}
