/*
 * Keeps the debug channel's sink on the plugin while Dart listens, and sets it back to null on
 * cancel.
 */
package debug

import app.bluetooth.MinttBluetoothPlugin
import io.flutter.plugin.common.EventChannel

class DebugStreamHandler(val plugin: MinttBluetoothPlugin) : EventChannel.StreamHandler {
    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        plugin.debugSink = events
    }

    override fun onCancel(arguments: Any?) {
        plugin.debugSink = null
    }
}
