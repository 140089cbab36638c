// Stand-in for CameraX's camera registry entries and their state data.
package capture

import androidx.lifecycle.G_2

interface CameraEntry {
    fun cameraId(): String?

    fun stateData(): StateData?
}

/** The camera's observable state; `j` removes an observer. */
interface StateData {
    fun j(observer: G_2?)
}
