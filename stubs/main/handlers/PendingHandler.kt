// Stand-in for a library's handler with a pending dispatch.
package handlers

interface PendingHandler {
    fun dispatch()
}
