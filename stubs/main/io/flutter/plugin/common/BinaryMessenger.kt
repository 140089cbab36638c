// Stand-in for Flutter's messenger (the engine is not served): it keeps each channel's handler by
// name so that a host can reach it. No codec: calls and events pass as objects.
package io.flutter.plugin.common

class BinaryMessenger {
    val handlers = HashMap<String, Any>()

    fun setMessageHandler(channel: String, handler: Any?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }
}
