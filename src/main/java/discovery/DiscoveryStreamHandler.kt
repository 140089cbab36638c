/*
 * Gives the discovery channel's sink to the plugin on listen and clears it on cancel, so events
 * posted while nobody listens are dropped.
 */
package discovery

import app.bluetooth.MinttBluetoothPlugin
import io.flutter.plugin.common.EventChannel

class DiscoveryStreamHandler(val plugin: MinttBluetoothPlugin, val kind: Int) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        plugin.discoverySink = events
    }

    override fun onCancel(arguments: Any?) {
        plugin.discoverySink = null
    }
}
