// Stand-in for the transport runtime's deferred persist task (only built and handed to the store).
package capture

import scheduling.EventScheduler
import transport.EventContext
import transport.TransportEvent

class DeferredTask(
    val scheduler: EventScheduler,
    val eventContext: EventContext,
    val event: TransportEvent?,
    val kind: Int,
)
