// Stand-in for CameraX's camera registry entries and their state data.
package capture

import androidx.lifecycle.Observer

interface CameraEntry {
    fun cameraId(): String?

    fun stateData(): StateData?
}

/** The camera's observable state. */
interface StateData {
    fun removeObserver(observer: Observer?)
}
