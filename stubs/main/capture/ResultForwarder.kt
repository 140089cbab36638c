// Stand-in for CameraX's capture result forwarder.
package capture

import core.CaptureData

class ResultForwarder(val delegate: ResultDelegate)

interface ResultDelegate {
    fun onResult(result: CaptureData)

    fun onResults(results: List<*>?)
}
