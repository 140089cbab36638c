/*
 * Waits for the bond-state broadcast of one Bluetooth device and answers a pending method-channel
 * call with whether bonding ended bonded. Only BOND_BONDED and BOND_NONE end the wait. Each of
 * them unregisters the receiver and clears the owner's bondReceiver before replying.
 */
package app.bluetooth

import io.flutter.plugin.common.MethodChannel
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BondStateReceiver(
		val device: BluetoothDevice,
		val owner: MinttBluetoothPlugin,
		val callback: MethodChannel.Result
) : BroadcastReceiver() {
	override fun onReceive(
			context: Context,
			intent: Intent
	) {
		if (intent
						.action ==
			BluetoothDevice
					.ACTION_BOND_STATE_CHANGED
		) {
			val device =
				intent.getParcelableExtra<BluetoothDevice>(
					BluetoothDevice.EXTRA_DEVICE
				)

			// Broadcasts about other devices are ignored, and so is a broadcast with no device
			// extra, because null never matches the stored address.
			if (device?.address ==
				this.device.address
			) {
				val bondState =
					intent.getIntExtra(
						BluetoothDevice
								.EXTRA_BOND_STATE,
						-1
					)

				// A missing extra gives -1. Neither -1 nor BOND_BONDING has a branch, so the
				// receiver stays registered until a final state arrives.
				when (bondState) {
					BluetoothDevice
							.BOND_BONDED -> {
						context.unregisterReceiver(
							this
						)
						owner.bondReceiver =
							null
						owner.log(
							"Device bonded: ${this.device.address}"
						)
						callback.success(
								true
							)
					}

					BluetoothDevice
							.BOND_NONE -> {
						context.unregisterReceiver(
							this
						)
						owner.bondReceiver =
							null
						owner.log(
							"Device bond failed: ${this.device.address}"
						)
						callback.success(
								false
							)
					}
				}
			}
		}
	}
}
