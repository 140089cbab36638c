// Stand-in for CameraX's wrapper of a capture session's state callback.
package wrappers

import android.hardware.camera2.CameraCaptureSession
import android.view.Surface

class SessionCallbackWrapper(val wrapped: SessionStateCallback)

/** The wrapped capture session callback. */
interface SessionStateCallback {
    fun onSurfacePrepared(session: CameraCaptureSession?, surface: Surface?)
}
