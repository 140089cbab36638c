// Stand-in for the transport runtime's event and the context naming its backend.
package transport

interface TransportEvent

class EventContext(val backendName: String?)
