/*
 * One function object whose behaviour is chosen by kind. Kinds 0 and 1 continue after a Bluetooth
 * permission result: they either reject the pending Flutter call or go on with the action. Any
 * other kind filters the barcodes found in one camera frame. The untyped fields are cast per kind:
 * callback is the channel result or the BarcodeScanner, service is the plugin or the ImageProxy,
 * and payload is a string argument or the media Image. Passing values that do not fit the kind
 * fails at the first cast.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.IntentFilter
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageProxy
import app.dispatch.ActionRunnable
import com.google.mlkit.vision.barcode.common.Barcode
import io.flutter.plugin.common.MethodChannel
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import scanner.BarcodeMaps
import scanner.BarcodeScanner
import scanner.DetectionSpeed
import scanner.ImageResultJob

class DeviceActionLambda(
		val callback: Any,
		val service: Any?,
		val payload: Any?,
		val kind: Int,
) : (Any?) -> Unit {
	override fun invoke(
			value: Any?,
	) {
		when (kind) {
			0 -> {
				// value must be a Boolean; any other value throws ClassCastException.
				val granted = value as Boolean
				val cb = callback as MethodChannel.Result
				if (!granted) {
					cb.error(
						"no_permissions",
						"Les permissions Bluetooth sont requises",
						null
					)
				} else {
					val plugin = service as MinttBluetoothPlugin
					// The requested action runs on the plugin's executor with the fixed code 16,
					// and the ActionRunnable answers cb from there.
					plugin.executor.execute(
						ActionRunnable(
							plugin,
							payload as String,
							cb,
							16
						)
					)
				}
			}

			// Kind 1 bonds with the device at the address in payload and replies true at once if
			// it is already bonded.
			1 -> {
				val plugin = service as MinttBluetoothPlugin
				val address = payload as String
				val granted = value as Boolean
				val cb = callback as MethodChannel.Result

				if (!granted) {
					cb.error(
						"no_permissions",
						"Les permissions Bluetooth sont requises",
						null
					)
				} else {
					// An exception from getRemoteDevice or createBond, such as an invalid address,
					// is reported as bond_error instead of escaping.
					try {
						val device = plugin.bluetoothAdapter
								?.getRemoteDevice(
									address
								)
						// This branch is also reached when the plugin has no adapter, because the
						// safe call then yields null.
						if (device == null) {
							cb.error(
								"device_error",
								"Appareil non trouvé",
								null
							)
						} else {
							when (device.bondState) {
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
									// For BOND_NONE the receiver is registered before createBond
									// is called, so the bond broadcast cannot be missed. The
									// receiver is kept on the plugin so that the failure path
									// below can remove it.
									val receiver = BondStateReceiver(
										device,
										plugin,
										cb
									)
									plugin.bondReceiver = receiver
									plugin.context?.registerReceiver(
										receiver,
										IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
									)

									plugin.log(
										"Starting bond with device: ${device.address}"
									)
									// If createBond returns false, no broadcast will follow, so
									// the receiver is removed here and the call is answered with
									// bond_failed. If it returns true, only the receiver answers
									// cb.
									if (!device.createBond()) {
										plugin.context?.unregisterReceiver(
											plugin.bondReceiver
										)
										plugin.bondReceiver = null
										plugin.log(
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
						plugin.log(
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
				val results = value as List<Barcode>
				val barcodeScanner = callback as BarcodeScanner
				val imageProxy = service as ImageProxy

				// With NO_DUPLICATES, a frame whose values equal the last
				// reported ones is dropped.
				if (barcodeScanner.detectionSpeed == DetectionSpeed.NO_DUPLICATES) {
					// Sorting makes the comparison ignore order: frames reading [B, A] and [A, B]
					// both give [A, B]. Barcodes with no raw value are left out.
					val currentCycleIds =
						results
								.mapNotNull { it.rawValue }
								.sorted()

					if (currentCycleIds == barcodeScanner.lastScanned) {
						imageProxy.close()
						return
					}

					// An empty frame leaves lastScanned unchanged. The same codes seen again after
					// a frame with none still count as duplicates.
					if (currentCycleIds.isNotEmpty()) {
						barcodeScanner.lastScanned =
							currentCycleIds
					}
				}

				val filteredResults = mutableListOf<Any?>()
				for (result in results) {
					// Bounds are fractions in left, top, right, bottom order. For example, 0.1 of
					// a width of 1000 gives 100 before rounding.
					val bounds = barcodeScanner.scanWindow
					if (bounds == null) {
						filteredResults.add(
								BarcodeMaps.toMap(
									result
								)
							)
					} else {
						// When a scan window is set, a result with no bounding box stays unmatched
						// and is dropped.
						var isMatch = false
						result.boundingBox?.let { boundingBox ->
							try {
								val width = imageProxy.width.toFloat()
								val height = imageProxy.height.toFloat()
								val r = Rect(
									(bounds[0] * width).roundToInt(),
									(bounds[1] * height).roundToInt(),
									(bounds[2] * width).roundToInt(),
									(bounds[3] * height).roundToInt()
								)
								// Rect.contains needs the whole barcode box inside the window. A
								// box starting at x=90 fails against a left edge of 100.
								isMatch = r.contains(boundingBox)
							} catch (e: IllegalArgumentException) {
								// the result then counts as outside the scan window
							}
						}

						if (isMatch) {
							filteredResults.add(
									BarcodeMaps.toMap(
										result
									)
								)
						}
					}
				}

				// Every path either closes imageProxy or hands it on to ImageResultJob.
				if (filteredResults.isEmpty()) {
					// When no result matches, the frame is released and the scanner callback is
					// not called at all.
					imageProxy.close()
				} else {
					val image = payload as Image
					if (barcodeScanner.returnImage) {
						// The job runs on the IO dispatcher, so producing the image does not block
						// the caller.
						CoroutineScope(
							Dispatchers.IO
						).launch(
							block = ImageResultJob(
									image,
									barcodeScanner,
									filteredResults,
									imageProxy
								)
						)
					} else {
						// Without returnImage the image argument is null. The sizes reported come
						// from the media Image, not from the ImageProxy.
						barcodeScanner.callback.invoke(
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
