package app.bluetooth

import U5.o_2

// Forwards the outcome of a permission request to the scanner.

class PermissionCallback(val owner: BluetoothScanner) : o_2 {
	override fun c(
			value: Any?
	) {
		// Any non-Boolean value, null included, counts as denied.
		val granted = (value as? Boolean) ?: false
		owner.log(
			"Permission request completed: $granted"
		)
		owner.onPermissionResult(
			granted
		)
	}

	/**
	 * A missing implementation is treated as a denial.
	 */
	override fun a() {
		owner.log(
			"Permission request not implemented"
		)
		owner.onPermissionResult(
			false
		)
	}

	override fun b(
			errorCode: String,
			errorMessage: String?,
			value: Any?
	) {
		owner.log(
			"Permission request error: $errorCode - $errorMessage"
		)
		owner.onPermissionResult(
			false
		)
	}
}
