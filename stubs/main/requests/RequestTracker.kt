// Stand-in for a library's request tracker.
package requests

class RequestTracker(var scheduled: Boolean = false)
