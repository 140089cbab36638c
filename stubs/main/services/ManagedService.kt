// Stand-in for a library's managed service and the delegate that shuts it down.
package services

import tasks.PendingResult

interface ServiceDelegate {
    fun shutdown(): PendingResult
}

class ManagedService(val delegate: ServiceDelegate) {
    var active = true
}
