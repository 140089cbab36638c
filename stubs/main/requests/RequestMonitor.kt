// Stand-in for a Camera2 request monitor and its futures still listened to.
package requests

import futures.CompleterFuture

class RequestMonitor {
    val listeners = ArrayList<CompleterFuture>()
}
