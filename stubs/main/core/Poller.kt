// Stand-in for a library's poller.
package core

interface Poller {
    fun poll()
}
