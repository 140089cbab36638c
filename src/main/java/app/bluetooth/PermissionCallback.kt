/*
 * Turns the result of a permission request into a single granted flag and passes it to
 * flushPermissionCallbacks. Only a success carrying Boolean true counts as granted. A success with
 * a null or other value, as well as notImplemented and error, all count as denied.
 */
package app.bluetooth

import io.flutter.plugin.common.MethodChannel

// Forwards the outcome of a permission request to the plugin.

class PermissionCallback(val owner: MinttBluetoothPlugin) : MethodChannel.Result {
	override fun success(
			result: Any?
	) {
		val granted = (result as? Boolean) ?: false
		owner.log(
			"Permission request completed: $granted"
		)
		owner.flushPermissionCallbacks(
			granted
		)
	}

	override fun notImplemented() {
		owner.log(
			"Permission request not implemented"
		)
		owner.flushPermissionCallbacks(
			false
		)
	}

	override fun error(
			errorCode: String,
			errorMessage: String?,
			errorDetails: Any?
	) {
		owner.log(
			"Permission request error: $errorCode - $errorMessage"
		)
		owner.flushPermissionCallbacks(
			false
		)
	}
}
