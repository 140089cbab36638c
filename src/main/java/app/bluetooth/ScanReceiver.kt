/*
 * Broadcast receiver whose role is chosen by kind. Kind 0 follows classic discovery: it records
 * each found device in the owner's devices map, streams it to discoverySink, and tears down when
 * discovery finishes. Any other kind forwards adapter state changes to stateSink. It also closes
 * every owner connection when the adapter turns off. All the state it touches lives on the owner.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ScanReceiver(
		val owner: MinttBluetoothPlugin,
		val kind: Int
) : BroadcastReceiver() {
	override fun onReceive(
			context: Context,
			intent: Intent
	) {
		when (kind) {
			0 -> {
				when (intent.action) {
					BluetoothDevice.ACTION_FOUND -> {
						val device =
							intent.getParcelableExtra<BluetoothDevice>(
								BluetoothDevice.EXTRA_DEVICE
							)

						if (device != null) {
							// A broadcast without an RSSI extra reports -32768.
							val rssi =
								intent.getShortExtra(
									BluetoothDevice.EXTRA_RSSI,
									Short.MIN_VALUE
								)

							// isConnected is always false for a discovered device, and lastSeen is
							// the wall-clock time the broadcast arrived.
							val deviceInfo: HashMap<String, Any?> = hashMapOf(
								"address" to
										device.address,
								"name" to (
										device.name
												?: ""),
								"type" to device.type,
								"bondState" to
										device.bondState,
								"isConnected" to false,
								"rssi" to rssi.toInt(
									
								),
								"lastSeen" to
										System
												.currentTimeMillis(
													
												)
							)

							// The write happens under the map's monitor. A later sighting of the
							// same address replaces the earlier entry.
							synchronized(owner.devices) {
								owner.devices[device.address] =
									deviceInfo
							}

							val immediateEvent: HashMap<String, Any?> = hashMapOf(
								"device" to deviceInfo,
								"rssi" to rssi.toInt(
									
								)
							)

							owner
									.discoverySink
									?.success(
											immediateEvent
										)
						}
					}

					BluetoothAdapter.ACTION_DISCOVERY_FINISHED -> {
						// Unregistering a receiver that is no longer registered throws. The
						// exception is swallowed so the owner state below is still reset.
						try {
							context.unregisterReceiver(
								this
							)
						} catch (e: Exception) {
						}

						owner.discovering = false
						owner.discoveryReceiver = null

						// While continuousScanRunning is set, the sink stays open. Otherwise the
						// stream is ended and the sink is dropped.
						if (!owner.continuousScanRunning) {
							owner.discoverySink?.endOfStream()
							owner
									.discoverySink =
								null
						}

						owner.log("Discovery cycle finished")
					}
				}
			}

			else -> {
				if (intent
								.action ==
					BluetoothAdapter
							.ACTION_STATE_CHANGED
				) {
					val state =
						intent.getIntExtra(
							BluetoothAdapter
									.EXTRA_STATE,
							-1
						)
					// The raw state integer is sent as is, and it is -1 when the extra is missing.
					owner.stateSink?.success(
							state
						)

					if (state ==
						BluetoothAdapter
								.STATE_OFF ||
						state ==
						BluetoothAdapter
								.STATE_TURNING_OFF
					) {
						// The connections are closed both on STATE_TURNING_OFF and on STATE_OFF.
						// The second pass finds the collection already cleared.
						for (
						i in 0 until
								owner
										.connections
										.size()
						) {
							owner.connections
									.valueAt(
										i
									)
									.close()
						}
						owner.connections
								.clear()
					}
				}
			}
		}
	}
}
