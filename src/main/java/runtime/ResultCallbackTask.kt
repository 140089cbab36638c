package runtime

import io.flutter.plugin.common.MethodChannel

/**
 * Answers a connect whose device was not found.
 */
class ResultCallbackTask(val result: MethodChannel.Result?, val kind: Int) : Runnable {
    override fun run() {
        result?.error("invalid_device", "Appareil non trouvé", null)
    }
}
