/*
 * Runs on the UI thread after a failed connect. It logs the exception's message and, when a caller
 * is waiting, answers connection_failed with that message.
 */
package bluetooth

import app.bluetooth.MinttBluetoothPlugin
import io.flutter.plugin.common.MethodChannel

/**
 * Reports a failed connect on the UI thread.
 */
class ErrorNotifier(
    val plugin: MinttBluetoothPlugin,
    val error: Exception,
    val result: MethodChannel.Result?,
    val kind: Int,
) : Runnable {
    override fun run() {
        plugin.log("Connection failed: ${error.message}")
        result?.error("connection_failed", "Impossible de se connecter: ${error.message}", null)
    }
}
