/*
 * Runs on a worker thread. It writes and flushes the bytes on the connection's socket and posts
 * success to the UI thread; on an IOException it logs the failure and posts write_error instead.
 */
package tasks

import app.bluetooth.DeviceConnection
import app.bluetooth.MinttBluetoothPlugin
import io.flutter.plugin.common.MethodChannel
import java.io.IOException

/**
 * Writes data to a connection off the platform thread and answers on the UI thread.
 */
class WriteTask(
    val connection: DeviceConnection,
    val data: ByteArray,
    val plugin: MinttBluetoothPlugin,
    val result: MethodChannel.Result,
    val kind: Int,
) : Runnable {
    override fun run() {
        try {
            connection.socket.outputStream.write(data)
            connection.socket.outputStream.flush()
            // Answers only through the activity's UI thread, so while no activity is attached,
            // neither success nor error reaches the caller.
            plugin.activity?.runOnUiThread { result.success(null) }
        } catch (e: IOException) {
            plugin.log("Write error on connection ${connection.id}: ${e.message}")
            plugin.activity?.runOnUiThread {
                result.error("write_error", "Erreur lors de l'écriture", e.message)
            }
        }
    }
}
