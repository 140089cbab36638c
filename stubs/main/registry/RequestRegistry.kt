// Stand-in for a library's request registry: requests by key, under a lock.
package registry

interface RequestKey

interface RequestEntry

class RequestRegistry {
    val lock = Any()
    val requests = HashMap<RequestKey, RequestEntry>()

    fun remove(entry: RequestEntry?) {
        requests.values.remove(entry)
    }
}
