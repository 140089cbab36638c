// Stand-in for androidx.fragment's holder of registered listeners.
package fragment

class ListenerHost {
    val listeners = ArrayList<Any?>()
}
