package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter

/**
 * Starts one discovery cycle once permissions are granted; a kind-0 ScanReceiver records what it
 * finds and ends the cycle.
 */
class ScanCycleHandler(val plugin: MinttBluetoothPlugin, val kind: Int) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        if (!granted || plugin.discovering) return
        val receiver = ScanReceiver(plugin, 0)
        plugin.discoveryReceiver = receiver
        val filter = IntentFilter(BluetoothDevice.ACTION_FOUND)
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)
        plugin.context?.registerReceiver(receiver, filter)
        plugin.discovering = true
        plugin.log("Scan cycle started: ${plugin.bluetoothAdapter?.startDiscovery()}")
    }
}
