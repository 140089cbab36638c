/*
 * Holds a device address and a name, and equality compares both fields.
 */
package app.bluetooth

data class ProbeTarget(
		val address: String,
		val name: String
)
