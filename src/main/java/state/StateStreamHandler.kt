/*
 * Ties the state channel to a broadcast receiver. onListen stores the sink and registers a kind-1
 * receiver for adapter state changes, and onCancel unregisters it and clears the sink.
 */
package state

import app.bluetooth.MinttBluetoothPlugin
import app.bluetooth.ScanReceiver
import android.bluetooth.BluetoothAdapter
import android.content.IntentFilter
import io.flutter.plugin.common.EventChannel

/**
 * While the state stream is listened to, a kind-1 ScanReceiver forwards adapter state changes.
 */
class StateStreamHandler(val plugin: MinttBluetoothPlugin, val kind: Int) : EventChannel.StreamHandler {
    /**
     * Kept so that onCancel unregisters the same receiver. It is null while not listening, so a
     * cancel without a listen does nothing.
     */
    private var receiver: ScanReceiver? = null

    override fun onListen(arguments: Any?, events: EventChannel.EventSink) {
        plugin.stateSink = events
        val stateReceiver = ScanReceiver(plugin, 1)
        receiver = stateReceiver
        plugin.context?.registerReceiver(stateReceiver, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED))
    }

    override fun onCancel(arguments: Any?) {
        receiver?.let { plugin.context?.unregisterReceiver(it) }
        receiver = null
        plugin.stateSink = null
    }
}
