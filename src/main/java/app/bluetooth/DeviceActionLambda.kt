package app.bluetooth

import C.u0_2
import H5.j
import H5.m_2
import I5.c_2
import io.flutter.plugin.common.MethodChannel
import app.dispatch.ActionRunnable
import n2.k0_2
import v3.f_2
import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.graphics.Rect
import android.media.Image
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Behaviour depends on kind: 0 runs an action after a permission check, 1 starts bonding, any
 * other value filters one frame of results. The meaning of callback, service and payload changes
 * with kind.
 */
class DeviceActionLambda(
		val callback: Any,
		val service: Any?,
		val payload: Any?,
		val kind: Int,
) : (Any?) -> Unit {
	override fun invoke(
			p1: Any?,
	) {
		when (kind) {
			0 -> {
				// p1 must be a Boolean; any other value throws ClassCastException.
				val granted = p1 as Boolean
				val cb = callback as MethodChannel.Result
				if (!granted) {
					cb.error(
						"no_permissions",
						"Les permissions Bluetooth sont requises",
						null
					)
				} else {
					val scanner = service as MinttBluetoothPlugin
					scanner.executor.execute(
						ActionRunnable(
							scanner,
							payload as String,
							cb,
							16
						)
					)
				}
			}

			1 -> {
				val scanner = service as MinttBluetoothPlugin
				val address = payload as String
				val granted = p1 as Boolean
				val cb = callback as MethodChannel.Result

				if (!granted) {
					cb.error(
						"no_permissions",
						"Les permissions Bluetooth sont requises",
						null
					)
				} else {
					try {
						// A null adapter yields a null device; an invalid address throws, which
						// the catch below reports.
						val device = scanner.bluetoothAdapter
								?.getRemoteDevice(
									address
								)
						if (device == null) {
							cb.error(
								"device_error",
								"Appareil non trouvé",
								null
							)
						} else {
							val bondState = device.bondState
							when (bondState) {
								// An existing bond succeeds at once, with no receiver registered.
								BluetoothDevice.BOND_BONDED -> {
									cb.success(true)
								}

								BluetoothDevice.BOND_BONDING -> {
									cb.error(
										"already_bonding",
										"L'appairage est déjà en cours",
										null
									)
								}

								else -> {
									// The receiver is registered before createBond so that no
									// bond-state broadcast is missed.
									val receiver = BondStateReceiver(
										device,
										scanner,
										cb
									)
									scanner.bondReceiver = receiver
									scanner.context?.registerReceiver(
										receiver,
										IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
									)

									scanner.log(
										"Starting bond with device: ${device.address}"
									)
									val success = device.createBond()

									// Removes the registration so that no receiver is left waiting
									// for a bond that never started.
									if (!success) {
										scanner.context?.unregisterReceiver(
											scanner.bondReceiver
										)
										scanner.bondReceiver = null
										scanner.log(
											"Failed to start bonding with: ${device.address}"
										)
										cb.error(
											"bond_failed",
											"Échec du démarrage de l'appairage",
											null
										)
									}
								}
							}
						}
					} catch (e: Exception) {
						scanner.log(
							"Bond error: ${e.message}"
						)
						cb.error(
							"bond_error",
							"Erreur lors de l'appairage",
							e.message
						)
					}
				}
			}

			else -> {
				@Suppress("UNCHECKED_CAST")
				val results = p1 as List<f_2>
				val rule = callback as m_2
				val imageProxy = service as u0_2

				// With NO_DUPLICATES, a frame whose values equal the last
				// reported ones is dropped.
				if (rule.o == c_2.NO_DUPLICATES) {
					// An empty collection never replaces the stored one, so an empty frame between
					// two equal ones does not let the second through.
					val currentCycleIds =
						results
								.mapNotNull { it.a.m() }
								.sorted()

					if (currentCycleIds == rule.k) {
						imageProxy.close()
						return
					}

					if (currentCycleIds.isNotEmpty()) {
						rule.k =
							currentCycleIds
					}
				}

				val filteredResults = mutableListOf<Any?>()
				for (result in results) {
					// Bounds are fractions in left, top, right, bottom order. For example, 0.1 of
					// a width of 1000 gives 100 before rounding.
					val bounds = rule.n
					if (bounds == null) {
						filteredResults.add(
								k0_2.b(
									result
								)
							)
					} else {
						var isMatch = false
						result.b?.let { boundingBox ->
							try {
								val width = imageProxy.c0.toFloat()
								val height = imageProxy.b0.toFloat()
								val r = Rect(
									(bounds[0] * width).roundToInt(),
									(bounds[1] * height).roundToInt(),
									(bounds[2] * width).roundToInt(),
									(bounds[3] * height).roundToInt()
								)
								// Only a box wholly inside the window matches; a box that only
								// overlaps it is dropped.
								isMatch = r.contains(boundingBox)
							} catch (e: IllegalArgumentException) {
								// the result then counts as outside the scan window
							}
						}

						// With bounds set, a result that has no bounding box never matches.
						if (isMatch) {
							filteredResults.add(
									k0_2.b(
										result
									)
								)
						}
					}
				}

				// Every path either closes imageProxy or hands it on to j.
				if (filteredResults.isEmpty()) {
					imageProxy.close()
				} else {
					val image = payload as Image
					if (rule.q) {
						@Suppress("UNCHECKED_CAST")
						CoroutineScope(
							Dispatchers.IO
						).launch(
							block = j(
									image,
									rule,
									filteredResults,
									imageProxy,
									null
								) as suspend CoroutineScope.() -> Unit
						)
					} else {
						// Runs on the calling thread; the proxy is closed only after the callback
						// returns.
						rule.c.invoke(
							filteredResults,
							null,
							image.width,
							image.height
						)
						imageProxy.close()
					}
				}
			}
		}
	}
}
