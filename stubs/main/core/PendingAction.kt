// Stand-in for a library's pending action.
package core

interface PendingAction {
    fun execute()
}
