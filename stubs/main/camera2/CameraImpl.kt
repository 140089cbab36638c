// Stand-in for CameraX's Camera2 camera internals: the state and the calls the dispatch code makes.
package camera2

enum class InternalState { PENDING_OPEN, OPENING_WITH_ERROR, OPENED }

abstract class CameraImpl(val state: InternalState) {
    abstract fun tryOpen(fromScheduledReopen: Boolean)

    abstract fun restart()
}

class ReopenTask(val camera: CameraImpl)
