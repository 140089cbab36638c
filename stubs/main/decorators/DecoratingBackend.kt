// Stand-in for the transport runtime's backend that decorates an event before it is stored.
package decorators

import transport.TransportEvent

interface DecoratingBackend {
    fun decorate(event: TransportEvent?): TransportEvent?
}
