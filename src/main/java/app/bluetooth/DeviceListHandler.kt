/*
 * Answers a Flutter method-channel call once a permission check reports back: the instance is
 * invoked with the grant flag and replies through callback once, with the same no_permissions
 * error in both branches when access was refused. Mode 0 prunes stale entries from the plugin's
 * shared devices map and returns the rest. Any other mode builds a fresh map for each bonded
 * device of the adapter.
 */
package app.bluetooth

import io.flutter.plugin.common.MethodChannel
import android.bluetooth.BluetoothDevice
import java.util.ArrayList
import java.util.HashMap

class DeviceListHandler(val callback: MethodChannel.Result, val plugin: MinttBluetoothPlugin, val mode: Int) : (Boolean) -> Unit {
    override fun invoke(granted: Boolean) {
        when (mode) {
            0 -> {
                if (!granted) { callback.error("no_permissions", "Les permissions Bluetooth sont requises", null); return }
                val now = System.currentTimeMillis()
                // Drop devices not seen for more than 30 seconds
                synchronized(plugin.devices) {
                    val it = plugin.devices.entries.iterator()
                    while (it.hasNext()) {
                        val e = it.next()
                        // A missing or non-Long lastSeen counts as 0, so that entry is always
                        // stale and removed; e.g. now=100000, lastSeen=65000 gives 35000 > 30000,
                        // so it is dropped.
                        val lastSeen = e.value["lastSeen"] as? Long ?: 0L
                        if (now - lastSeen > 30000) {
                            it.remove()
                            plugin.log("Removed old device: ${e.key}")
                        }
                    }
                }
                val result = ArrayList<Any>()
                // The lock is taken again apart from pruning, so entries added between the two
                // blocks are returned too; the list holds the same map references that
                // plugin.devices holds.
                synchronized(plugin.devices) { result.addAll(plugin.devices.values) }
                plugin.log("Returning ${result.size} discovered devices")
                callback.success(result)
            }
            else -> {
                if (!granted) { callback.error("no_permissions", "Les permissions Bluetooth sont requises", null); return }
                val adapter = plugin.bluetoothAdapter
                // With no adapter this is null and the reply is an empty list, not an error.
                val bondedDevices: Set<BluetoothDevice>? = adapter?.bondedDevices
                val result: List<Any> = ArrayList<Any>().apply {
                    if (bondedDevices != null) {
                        for (device in bondedDevices) {
                            val map = HashMap<String, Any>()
                            map["address"] = device.address
                            map["name"] = device.name ?: ""
                            map["type"] = device.type
                            map["bondState"] = device.bondState
                            // Always false here; no connection state is looked up.
                            map["isConnected"] = false
                            add(map)
                        }
                    }
                }
                callback.success(result)
            }
        }
    }
}
