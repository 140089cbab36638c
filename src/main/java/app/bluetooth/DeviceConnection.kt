package app.bluetooth

import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.concurrent.atomic.AtomicInteger

/**
 * One open RFCOMM link. Its id is what connect answers and what write and disconnect take; run()
 * hands what the device sends to the plugin's log until the link ends or is closed.
 */
class DeviceConnection(val plugin: MinttBluetoothPlugin, val socket: BluetoothSocket) : Thread() {
    val id: Int = nextId.incrementAndGet()

    override fun run() {
        val buffer = ByteArray(1024)
        try {
            while (true) {
                val n = socket.inputStream.read(buffer)
                if (n < 0) break
                plugin.log("Connection $id received: ${String(buffer, 0, n)}")
            }
        } catch (e: IOException) {
            // The socket was closed.
        }
        plugin.log("Connection $id ended")
    }

    fun close() {
        try {
            socket.close()
        } catch (e: IOException) {
            plugin.log("Error closing connection $id: ${e.message}")
        }
    }

    companion object {
        private val nextId = AtomicInteger()
    }
}
