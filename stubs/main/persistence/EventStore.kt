// Stand-in for the transport runtime's event store: runs a task in its critical section.
package persistence

interface EventStore {
    fun runCriticalSection(task: Any)
}
