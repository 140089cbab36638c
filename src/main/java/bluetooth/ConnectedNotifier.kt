package bluetooth

import app.bluetooth.DeviceConnection
import app.bluetooth.MinttBluetoothPlugin
import android.bluetooth.BluetoothDevice
import io.flutter.plugin.common.MethodChannel

/**
 * Starts a connection that ActionRunnable opened and answers its id on the UI thread.
 */
class ConnectedNotifier(
    val plugin: MinttBluetoothPlugin,
    val id: Int,
    val connection: DeviceConnection,
    val device: BluetoothDevice,
    val result: MethodChannel.Result?,
) : Runnable {
    override fun run() {
        connection.start()
        plugin.log("Connected to ${device.address} (connection $id)")
        result?.success(id)
    }
}
