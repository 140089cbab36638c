package app.bluetooth

/**
 * Sends one event map on the discovery channel; posted to the UI thread.
 */
class DeviceEventPoster(val plugin: MinttBluetoothPlugin, val data: Map<String, Any>, val kind: Int) : Runnable {
    override fun run() {
        plugin.discoverySink?.success(data)
    }
}
