// Stand-in for the transport runtime's default scheduler: backends by name, the store's guard, a logger.
package scheduling

import java.util.logging.Logger

interface BackendRegistry {
    fun get(name: String?): Any?
}

class EventScheduler(val backendRegistry: BackendRegistry, val guard: Any) {
    companion object {
        @JvmField
        val logger: Logger = Logger.getLogger(EventScheduler::class.java.name)
    }
}
