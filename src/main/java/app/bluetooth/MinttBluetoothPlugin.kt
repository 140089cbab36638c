/*
 * Bridges a Flutter app to the Android classic Bluetooth stack: one method channel dispatches
 * calls by name in onMethodCall, and three event channels get stream handlers built around this
 * plugin. Calls that need runtime permissions go through requestPermissions, which queues
 * callbacks while one system dialog is pending and releases them all once
 * onRequestPermissionsResult answers. Connections are opened on a cached thread pool and kept in a
 * SparseArray by id, where later write and disconnect calls find them. Activity attach looks up
 * the adapter and registers the result listeners. Activity and engine detach stop the background
 * threads and release channels and connections.
 */
package app.bluetooth

import permissions.EnsurePermissionsTask
import tasks.WriteTask
import state.StateStreamHandler
import debug.DebugStreamHandler
import discovery.DiscoveryStreamHandler
import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothSocket
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.util.SparseArray
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Receives both activity results and permission results: onAttachedToActivity registers it for
 * each, so answers to the enable prompt and the permission dialog come back through
 * onActivityResult and onRequestPermissionsResult.
 */
class MinttBluetoothPlugin :
    FlutterPlugin,
    ActivityAware,
    MethodChannel.MethodCallHandler,
    PluginRegistry.ActivityResultListener,
    PluginRegistry.RequestPermissionsResultListener {

    /**
     * Channel named mintt_bluetooth/methods, created in onAttachedToEngine and released in
     * onDetachedFromEngine.
     */
    private var methodChannel: MethodChannel? = null
    private var stateChannel: EventChannel? = null
    private var discoveryChannel: EventChannel? = null
    private var debugChannel: EventChannel? = null
    /**
     * Public so helper classes can reach it; null until an activity attaches and again after
     * detach, in which case log skips the debug sink.
     */
    var activity: Activity? = null
    var context: Context? = null
    /**
     * Holds the requestEnable reply until onActivityResult answers it and clears it.
     */
    private var pendingResult: MethodChannel.Result? = null
    /**
     * Built fresh by requestPermissions; its success, error and notImplemented all end in
     * flushPermissionCallbacks.
     */
    private var permissionResult: MethodChannel.Result? = null // answered by the permission dialog
    /**
     * Null until onAttachedToActivity, or when the system gives no BluetoothManager or adapter;
     * while null, onMethodCall rejects every method except isAvailable.
     */
    var bluetoothAdapter: BluetoothAdapter? = null
    /**
     * stopDiscovery and the connect task set this back to false; cancelDiscovery is called only
     * while it is true.
     */
    var discovering = false
    /**
     * Cleared on the first onMethodCall, which then starts the permission request and the
     * continuous scan; later calls skip that step.
     */
    private var firstMethodCall = true // Track if this is the first method call

    // Messenger from the engine binding
    private var binaryMessenger: io.flutter.plugin.common.BinaryMessenger? = null

    // Receivers
    private var scanReceiver: ScanReceiver? = null // For continuous scanning
    /**
     * Unregistered from context and set to null by stopDiscovery.
     */
    var discoveryReceiver: BroadcastReceiver? = null // For manual discovery
    var bondReceiver: BondStateReceiver? = null

    // Stream handlers
    var stateSink: EventChannel.EventSink? = null
    var discoverySink: EventChannel.EventSink? = null
    /**
     * log forwards each message here on the UI thread; while null, messages reach only logcat.
     */
    var debugSink: EventChannel.EventSink? = null

    // RSSI probing thread
    @Volatile var rssiStopped = false
    /**
     * Non-null while a prober thread exists; setAuthSecret starts one only when this is null, and
     * both detach paths interrupt it and set it back to null.
     */
    private var rssiThread: Thread? = null

    // Auth secret
    var authSecret: String? = null // Set via setAuthSecret MethodChannel call

    // Continuous scanning
    private var scanThread: Thread? = null
    /**
     * Guard for startContinuousScan; onDetachedFromActivity clears it and interrupts scanThread.
     */
    var continuousScanRunning = false

    private val pendingCalls = HashMap<Any, Any>()
    /** Devices seen by the scan cycles, by address: the info maps that ScanReceiver records. */
    val devices = HashMap<String, Map<String, Any?>>()
    val failCounts = HashMap<String, Int>() // consecutive failed RSSI probes, by address
    var connectionCount = 0
    /**
     * Keyed by DeviceConnection.id, initial capacity 2; puts and removes lock on the array itself,
     * as does getConnectedAddresses.
     */
    val connections = SparseArray<DeviceConnection>(2)
    /**
     * Cached pool that runs connect attempts and WriteTask; shut down in onDetachedFromEngine.
     */
    val executor = Executors.newCachedThreadPool()

    // Configuration
    val scanIntervalMs = 5000L
    val probeIntervalSec = 30 // seconds between RSSI probes
    val maxFailures = 2
    /**
     * Lock taken by setAuthSecret when it stores authSecret.
     */
    val authLock = Object()
    /**
     * connect moves each address through connecting, bonding, connected or error, keyed by the
     * address string exactly as the caller passed it.
     */
    private val deviceStates = HashMap<Any, Any>() // Pour maintenir l'état de l'appareil
    /**
     * Callbacks waiting on the one in-flight permission request; flushPermissionCallbacks empties
     * it.
     */
    private val pendingPermissionCallbacks = ArrayList<(Boolean) -> Unit>()

    /**
     * Calls back false at once with no activity and true at once when every needed permission is
     * granted; otherwise it queues the callback and, if no dialog is pending, opens one whose
     * answer arrives in onRequestPermissionsResult. For example, on API 31+ with BLUETOOTH_SCAN
     * granted and BLUETOOTH_CONNECT missing, only BLUETOOTH_CONNECT is requested, and every
     * callback queued meanwhile gets the same Boolean.
     */
    fun requestPermissions(callback: (Boolean) -> Unit) {
        if (activity == null) {
            log("Activity is null, cannot request permissions")
            callback(false)
            return
        }

        // API 31 (S) and above use the runtime scan and connect permissions; older versions use
        // the legacy Bluetooth pair plus both location permissions.
        val requiredPermissions = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            log("Checking Android 12+ Bluetooth permissions")
            arrayOf(
                Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT
            )
        } else {
            log("Checking legacy Bluetooth permissions")
            arrayOf(
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
        }

        // Keeps only the permissions not yet granted, so the dialog asks for just those.
        val needsPermissions = requiredPermissions.filter {
            val missing = ContextCompat.checkSelfPermission(activity!!, it) != PackageManager.PERMISSION_GRANTED
            log("Permission $it is ${if (missing) "missing" else "granted"}")
            missing
        }.toTypedArray()
        
        if (needsPermissions.isEmpty()) {
            log("All required Bluetooth permissions are granted")
            callback(true)
            return
        }

        // Queue the callback; join an in-flight request rather than opening a second dialog.
        pendingPermissionCallbacks.add(callback)
        // A caller arriving while the dialog is open only waits: its callback was added above, so
        // the coming flush reaches it too.
        if (permissionRequestInFlight) {
            log("Permission request already in flight, waiting for its result")
            return
        }
        permissionRequestInFlight = true

        // Save result handler
        permissionResult = object : MethodChannel.Result {
            override fun success(result: Any?) {
                // Anything other than a Boolean counts as denied.
                flushPermissionCallbacks(result as? Boolean ?: false)
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                flushPermissionCallbacks(false)
            }
            override fun notImplemented() {
                flushPermissionCallbacks(false)
            }
        }

        // Check if we should show rationale
        val shouldShowRationale = needsPermissions.any {
            ActivityCompat.shouldShowRequestPermissionRationale(activity!!, it)
        }

        // The rationale is only logged; the dialog is requested either way.
        if (shouldShowRationale) {
            log("Showing permission rationale to user")
        }

        log("Requesting permissions: ${needsPermissions.joinToString()}")
        // Request code 1451 must match the check in onRequestPermissionsResult, or the answer is
        // never routed back to permissionResult.
        ActivityCompat.requestPermissions(
            activity!!,
            needsPermissions,
            1451
        )
    }

    /**
     * Dispatches by method name; each branch answers result directly or hands it to a permission
     * callback, onActivityResult or an executor task that answers it later.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Initialize Bluetooth services on first method call (deferred initialization)
        if (firstMethodCall) {
            // Cleared before requesting, so a call arriving while the dialog is open does not
            // start a second scan-start chain; the current call still proceeds below.
            firstMethodCall = false
            log("First Bluetooth method call - initializing permissions and continuous scan")
            
            // Request permissions and start continuous scanning
            requestPermissions { granted ->
                if (granted) {
                    log("Bluetooth permissions granted - starting continuous scanning")
                    startContinuousScan()
                } else {
                    log("Bluetooth permissions denied - continuous scan not started")
                }
            }
        }
        
        // Check if Bluetooth is available
        if (bluetoothAdapter == null && call.method != "isAvailable") {
            // With no adapter every method but isAvailable fails with bluetooth_unavailable, and
            // isAvailable answers false.
            result.error("bluetooth_unavailable", "Bluetooth n'est pas disponible sur cet appareil", null)
            return
        }

        when (call.method) {
            "isAvailable" -> {
                result.success(bluetoothAdapter != null)
            }

            "isEnabled" -> {
                result.success(bluetoothAdapter?.isEnabled ?: false)
            }

            "requestEnable" -> {
                // Bluetooth already on answers true without showing the system prompt.
                if (bluetoothAdapter?.isEnabled == true) {
                    result.success(true)
                    return
                }

                // Stored for onActivityResult, which answers true only for RESULT_OK; activity!!
                // throws when no activity is attached.
                pendingResult = result
                val intent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                activity!!.startActivityForResult(intent, REQUEST_ENABLE_BT)
            }

            "requestDisable" -> {
                if (bluetoothAdapter?.isEnabled == true) {
                    // Answers true when Bluetooth was on at the call and false when it was already
                    // off.
                    bluetoothAdapter?.disable()
                    result.success(true)
                } else {
                    result.success(false)
                }
            }

            "openSettings" -> {
                val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
                activity?.startActivity(intent)
                result.success(null)
            }

            "getState" -> {
                // STATE_OFF stands in when there is no adapter.
                result.success(bluetoothAdapter?.state ?: BluetoothAdapter.STATE_OFF)
            }

            "isOn" -> {
                result.success(bluetoothAdapter?.isEnabled ?: false)
            }

            "getAddress" -> {
                result.success(bluetoothAdapter?.address)
            }

            "getName" -> {
                result.success(bluetoothAdapter?.name)
            }

            "setName" -> {
                // A missing name answers invalid_argument and returns from onMethodCall through
                // run.
                val name = call.argument<String>("name") ?: run {
                    result.error("invalid_argument", "Le nom est requis", null)
                    return
                }
                // Passes back the Boolean that setName returns.
                result.success(bluetoothAdapter?.setName(name))
            }

            "getBondedDevices" -> {
                // The bonded list is read only after permission is granted; a denial answers
                // permission_denied.
                requestPermissions { granted ->
                    if (granted) {
                        // Log permission status
                        val hasConnect = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                            // This check feeds only the log line below.
                            ContextCompat.checkSelfPermission(context!!, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED
                        } else {
                            ContextCompat.checkSelfPermission(context!!, Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED
                        }
                        log("Getting bonded devices. Has connect permission: $hasConnect")

                        val devices = bluetoothAdapter?.bondedDevices
                        if (devices != null) {
                            log("Found ${devices.size} bonded devices")
                            // Each device becomes a map; if reading its details throws, a fallback
                            // map with name Unknown and type and class 0 is sent, so one bad
                            // device does not fail the whole list.
                            val deviceList = devices.map { device ->
                                try {
                                    mapOf(
                                        "address" to device.address,
                                        "name" to (device.name ?: "Unknown"),
                                        "bondState" to device.bondState,
                                        "type" to device.type,
                                        "class" to device.bluetoothClass?.majorDeviceClass
                                    )
                                } catch (e: Exception) {
                                    log("Error getting details for device ${device.address}: ${e.message}")
                                    mapOf(
                                        "address" to device.address,
                                        "name" to "Unknown",
                                        "bondState" to device.bondState,
                                        "type" to 0,
                                        "class" to 0
                                    )
                                }
                            }
                            log("Returning ${deviceList.size} devices")
                            result.success(deviceList)
                        } else {
                            log("bluetoothAdapter.bondedDevices returned null")
                            result.success(emptyList<Any>())
                        }
                    } else {
                        log("Permissions not granted for getBondedDevices")
                        result.error("permission_denied", "Permissions Bluetooth non accordées", null)
                    }
                }
            }

            "getDiscoveredDevices" -> {
                // The reply is handed to a DeviceListHandler, used as the permission callback.
                requestPermissions(DeviceListHandler(result, this, 0))
            }

            "startDiscovery" -> {
                // Starts the continuous scan and answers null without waiting; a scan already
                // running is left as it is.
                startContinuousScan()
                result.success(null)
            }

            "cancelDiscovery" -> {
                // Does nothing when discovering is false, and still answers null.
                stopDiscovery()
                result.success(null)
            }

            "isDiscovering" -> {
                result.success(discovering)
            }

            "ensurePermissions" -> {
                // The reply is handed to an EnsurePermissionsTask, used as the permission
                // callback.
                requestPermissions(EnsurePermissionsTask(result, 2))
            }

            "setAuthSecret" -> {
                val secret = call.argument<String>("secret") ?: run {
                    result.error("invalid_argument", "Le secret est requis", null)
                    return
                }

                // The secret is stored under authLock; a later call replaces it.
                synchronized(authLock) {
                    authSecret = secret
                }

                // Start the RSSI prober once
                if (rssiThread == null) {
                    // Reset before starting, so a prober started after a detach does not see the
                    // stop flag that detach set.
                    rssiStopped = false
                    val thread = Thread(ScanRunnable(this, 1), "MinttBT-RssiProber")
                    // A daemon thread does not keep the process alive on its own.
                    thread.isDaemon = true
                    rssiThread = thread
                    thread.start()
                    log("RSSI prober started (interval=${probeIntervalSec}s)")
                }

                result.success(null)
            }

            "bondDevice" -> {
                val address = call.argument<String>("address") ?: run {
                    result.error("invalid_argument", "L'adresse est requise", null)
                    return
                }

                requestPermissions { granted ->
                    if (granted) {
                        try {
                            // getRemoteDevice throws IllegalArgumentException for a malformed
                            // address, which the catch below answers as bond_error.
                            val device = bluetoothAdapter?.getRemoteDevice(address)
                            // A null device, when there is no adapter, falls to the else branch.
                            when (device?.bondState) {
                                BluetoothDevice.BOND_NONE -> {
                                    // createBond returning false means bonding could not start;
                                    // the answer is then false rather than an error.
                                    if (device.createBond()) {
                                        log("Bonding with device: ${device.address}")
                                        result.success(true)
                                    } else {
                                        log("Failed to initiate bonding with: ${device.address}")
                                        result.success(false)
                                    }
                                }
                                BluetoothDevice.BOND_BONDING -> {
                                    log("Bonding already in progress: ${device.address}")
                                    result.error("bonding_in_progress", "L'appairage est en cours", null)
                                }
                                BluetoothDevice.BOND_BONDED -> {
                                    log("Device already bonded: ${device.address}")
                                    result.success(true)
                                }
                                else -> {
                                    log("Device not found or invalid state: $address")
                                    result.error("device_error", "Appareil non trouvé ou état invalide", null)
                                }
                            }
                        } catch (e: Exception) {
                            log("Bond error: ${e.message}")
                            result.error("bond_error", "Erreur lors de l'appairage", e.message)
                        }
                    } else {
                        result.error("permission_denied", "Permissions Bluetooth non accordées", null)
                    }
                }
            }

            "removeDeviceBond" -> {
                val address = call.argument<String>("address") ?: run {
                    result.error("invalid_argument", "L'adresse est requise", null)
                    return
                }

                try {
                    val device = bluetoothAdapter?.getRemoteDevice(address)
                    if (device == null) {
                        result.error("device_error", "Appareil non trouvé", null)
                        return
                    }

                    when (device.bondState) {
                        BluetoothDevice.BOND_NONE -> {
                            result.error("not_bonded", "L'appareil n'est pas appairé", null)
                            return
                        }
                        BluetoothDevice.BOND_BONDING -> {
                            result.error("bonding_in_progress", "L'appairage est en cours", null)
                            return
                        }
                        else -> {
                            // removeBond is hidden API, reached through reflection
                            val method = device.javaClass.getMethod("removeBond")
                            // Reflective call to the hidden removeBond; a missing method or a
                            // failed invoke lands in the catch as unbond_error.
                            val success = method.invoke(device) as Boolean
                            if (success) {
                                log("Device bond removed: ${device.address}")
                            } else {
                                log("Failed to remove device bond: ${device.address}")
                            }
                            result.success(success)
                        }
                    }
                } catch (e: Exception) {
                    log("Remove bond error: ${e.message}")
                    result.error("unbond_error", "Erreur lors de la suppression de l'appairage", e.message)
                }
            }

            "getDeviceBondState" -> {
                val address = call.argument<String>("address") ?: run {
                    result.error("invalid_argument", "L'adresse est requise", null)
                    return
                }
                try {
                    val device = bluetoothAdapter?.getRemoteDevice(address)
                    // BOND_NONE is answered when there is no adapter.
                    result.success(device?.bondState ?: BluetoothDevice.BOND_NONE)
                } catch (e: Exception) {
                    result.error("device_error", "Erreur lors de la récupération de l'appareil", null)
                }
            }

            "connect" -> {
                val address = call.argument<String>("address") ?: run {
                    result.error("invalid_argument", "L'adresse est requise", null)
                    return
                }

                requestPermissions { granted ->
                    if (granted) {
                        try {
                            // Initialiser l'état de l'appareil
                            deviceStates[address] = "connecting"

                            // Failures before the executor hand-off, such as a malformed address,
                            // are caught by the outer catch and answered on the platform thread.
                            val device = bluetoothAdapter?.getRemoteDevice(address)
                            if (device == null) {
                                deviceStates[address] = "error"
                                result.error("invalid_device", "Appareil non trouvé", null)
                                return@requestPermissions
                            }

                            // socket.connect blocks, so the work runs on a pool thread instead of
                            // the platform thread.
                            executor.execute {
                                try {
                                    // Arrêter la recherche si elle est en cours
                                    if (discovering) {
                                        bluetoothAdapter?.cancelDiscovery()
                                        discovering = false
                                    }

                                    deviceStates[address] = "bonding"

                                    // Essayer d'abord une connexion insécurisée
                                    val socket = try {
                                        // Socket creation tries insecure, then secure, then the
                                        // reflective createRfcommSocket on channel 1; only a
                                        // creation failure moves to the next way, so a failed
                                        // connect is not retried with another socket.
                                        device.createInsecureRfcommSocketToServiceRecord(SPP_UUID)
                                    } catch (e: IOException) {
                                        try {
                                            // Si ça échoue, essayer une connexion sécurisée
                                            device.createRfcommSocketToServiceRecord(SPP_UUID)
                                        } catch (e: IOException) {
                                            // Dernière tentative avec une méthode alternative
                                            device.javaClass.getMethod("createRfcommSocket", Int::class.java)
                                                .invoke(device, 1) as BluetoothSocket
                                        }
                                    }

                                    // Blocks the executor thread until connected or failed. A
                                    // socket that failed to connect is closed.
                                    try {
                                        socket.connect()
                                    } catch (e: IOException) {
                                        try { socket.close() } catch (_: IOException) {}
                                        throw e
                                    }
                                    // Marked connected only after connect returns without
                                    // throwing.
                                    deviceStates[address] = "connected"

                                    // The connection is started before it is registered, so an id
                                    // is put in connections only for a connection already running.
                                    val connection = DeviceConnection(this@MinttBluetoothPlugin, socket)
                                    connection.start()
                                    synchronized(connections) { connections.put(connection.id, connection) }

                                    // Each answer is posted to the UI thread, since channel results
                                    // are delivered from the platform thread. With no activity
                                    // attached, no reply is sent.
                                    activity?.runOnUiThread {
                                        result.success(connection.id)
                                    }

                                } catch (e: IOException) {
                                    // Any IOException, from creation or connect, marks the address
                                    // as error before the reply.
                                    deviceStates[address] = "error"
                                    try {
                                        // Discovery is cancelled again here; if that throws, the
                                        // reply becomes the generic error instead of
                                        // connection_failed.
                                        bluetoothAdapter?.cancelDiscovery()
                                        activity?.runOnUiThread {
                                            result.error("connection_failed", "Impossible de se connecter: ${e.message}", null)
                                        }
                                    } catch (e2: Exception) {
                                        activity?.runOnUiThread {
                                            result.error("error", "Une erreur est survenue: ${e2.message}", null)
                                        }
                                    }
                                }
                            }
                        } catch (e: Exception) {
                            // Covers only the synchronous part above; errors inside the executor
                            // task are answered from that task.
                            deviceStates[address] = "error"
                            result.error("connection_error", e.message, null)
                        }
                    } else {
                        result.error("permission_denied", "Permissions Bluetooth non accordées", null)
                    }
                }
            }

            "disconnect" -> {
                // The id is the value returned by a successful connect.
                val id = call.argument<Int>("id") ?: run {
                    result.error("invalid_argument", "L'ID de connexion est requis", null)
                    return
                }

                // An unknown id is ignored and the call still answers null.
                connections[id]?.let { connection ->
                    connection.close()
                    synchronized(connections) { connections.remove(id) }
                    log("Disconnected connection $id")
                }

                result.success(null)
            }

            "write" -> {
                val id = call.argument<Int>("id") ?: run {
                    result.error("invalid_argument", "L'ID de connexion est requis", null)
                    return
                }

                // An unknown id answers invalid_connection without queuing anything.
                val connection = connections[id] ?: run {
                    result.error("invalid_connection", "Connexion non trouvée", null)
                    return
                }

                // string wins over bytes when both are present; Kotlin toByteArray encodes as
                // UTF-8, and a null value in either key becomes an empty array.
                val data = if (call.hasArgument("string")) {
                    call.argument<String>("string")?.toByteArray() ?: ByteArray(0)
                } else if (call.hasArgument("bytes")) {
                    call.argument<ByteArray>("bytes") ?: ByteArray(0)
                } else {
                    result.error("invalid_argument", "Données manquantes (string ou bytes)", null)
                    return
                }

                // WriteTask runs on the executor and answers result from there.
                executor.execute(WriteTask(connection, data, this, result, 5))
            }

            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns true only for the two request codes it owns, so other listeners see the rest; each
     * branch answers pendingResult once and clears it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return when (requestCode) {
            REQUEST_ENABLE_BT -> {
                pendingResult?.success(resultCode == Activity.RESULT_OK)
                pendingResult = null
                true
            }
            REQUEST_DISCOVERABLE -> {
                // A cancelled prompt answers -1; any other result code is passed back as is.
                pendingResult?.success(when (resultCode) {
                    Activity.RESULT_CANCELED -> -1
                    else -> resultCode
                })
                pendingResult = null
                true
            }
            else -> false
        }
    }

    /**
     * Overwrites context with the activity's application context and looks up the adapter;
     * Bluetooth work itself waits for the first method call.
     */
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        context = activity?.applicationContext
        // The adapter stays null when the system service or its adapter is missing.
        bluetoothAdapter = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager?)?.adapter
        
        binding.addActivityResultListener(this)
        binding.addRequestPermissionsResultListener(this)
        
        log("Plugin attached to activity - Bluetooth initialization deferred until first method call")
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        // Re-runs the full attach, but firstMethodCall stays false, so the continuous scan stopped
        // at detach restarts only through startDiscovery.
        onAttachedToActivity(binding)
    }

    // Track whether a permission system dialog is already on screen so that
    // concurrent requestPermissions calls can join the queue.
    private var permissionRequestInFlight = false

    /**
     * Snapshot and clear happen before dispatch, and the in-flight flag is dropped too, so a
     * callback that calls requestPermissions again starts a fresh request instead of joining the
     * finished one.
     */
    fun flushPermissionCallbacks(granted: Boolean) {
        // Snapshot and clear before dispatching.
        val callbacks = pendingPermissionCallbacks.toList()
        pendingPermissionCallbacks.clear()
        permissionRequestInFlight = false
        callbacks.forEach { it(granted) }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ): Boolean {
        // Only request code 1451 is handled; other codes return false so other listeners can take
        // them.
        if (requestCode == 1451) {
            // An empty grantResults, as when the dialog is interrupted, counts as denied; one
            // denied permission out of four makes the whole answer false.
            val allGranted = grantResults.isNotEmpty() && grantResults.all {
                it == PackageManager.PERMISSION_GRANTED
            }
            log("Permission result: ${if (allGranted) "all granted" else "some denied"}")
            // With no permissionResult set, nothing is called and the queued callbacks stay
            // waiting.
            permissionResult?.success(allGranted)
            permissionResult = null
            return true
        }
        return false
    }

    override fun onDetachedFromActivityForConfigChanges() {
        // A configuration change runs the same teardown as a full detach.
        onDetachedFromActivity()
    }

    override fun onDetachedFromActivity() {
        // Stop continuous scan if running
        if (continuousScanRunning) {
            // The flag is cleared before the thread is interrupted.
            continuousScanRunning = false
            try {
                scanThread?.interrupt()
                scanThread = null
            } catch (e: Exception) {
                log("Error stopping continuous scan: ${e.message}")
            }
            stopDiscovery()
            log("Continuous scanning requested to stop")
        }
        
        // Stop RSSI prober
        rssiStopped = true
        // The RSSI prober is stopped the same way, by setting rssiStopped and interrupting the
        // thread.
        rssiThread?.interrupt()
        rssiThread = null
        
        // activity is cleared last, so log messages from the steps above still reach the debug
        // sink.
        activity = null
    }

    /**
     * A no-op when discovering is false; an exception from unregistering the receiver is swallowed
     * and the state is still reset.
     */
    private fun stopDiscovery() {
        if (discovering) {
            bluetoothAdapter?.cancelDiscovery()
            try {
                discoveryReceiver?.let { context?.unregisterReceiver(it) }
            } catch (e: Exception) {
                // Receiver already unregistered
            }
            discoveryReceiver = null
            discovering = false
            log("Discovery cancelled")
        }
    }

    /**
     * Runs before any activity attaches, so context here is the engine's application context and
     * the adapter is still null.
     */
    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.d("MinttBluetoothPlugin", "onAttachedToEngine")
        binaryMessenger = binding.binaryMessenger
        context = binding.applicationContext

        // Setup method channel
        methodChannel = MethodChannel(
            binding.binaryMessenger,
            "mintt_bluetooth/methods"
        ).apply {
            setMethodCallHandler(this@MinttBluetoothPlugin)
        }

        // Setup event channels
        stateChannel = EventChannel(
            binding.binaryMessenger,
            "mintt_bluetooth/state"
        ).apply {
            // Each stream handler gets this plugin so it can read and set the plugin's public
            // sinks and state.
            setStreamHandler(StateStreamHandler(this@MinttBluetoothPlugin, 27))
        }

        discoveryChannel = EventChannel(binding.binaryMessenger, "mintt_bluetooth/discovery").apply {
            setStreamHandler(DiscoveryStreamHandler(this@MinttBluetoothPlugin, 21))
        }

        debugChannel = EventChannel(binding.binaryMessenger, "mintt_bluetooth/debug").apply {
            setStreamHandler(DebugStreamHandler(this@MinttBluetoothPlugin))
        }
    }

    /**
     * Stops the prober, unhooks all four channels, closes every connection and shuts the executor
     * down, which stops new tasks but lets running ones finish.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        rssiStopped = true
        rssiThread?.interrupt()
        rssiThread = null

        methodChannel?.setMethodCallHandler(null)
        methodChannel = null

        stateChannel?.setStreamHandler(null)
        stateChannel = null

        discoveryChannel?.setStreamHandler(null)
        discoveryChannel = null

        debugChannel?.setStreamHandler(null)
        debugChannel = null

        binaryMessenger = null

        // Fermer toutes les connexions
        for (i in 0 until connections.size()) {
            // Each connection is closed before the array is cleared.
            connections.valueAt(i).close()
        }
        connections.clear()

        // Nettoyer les ressources
        executor.shutdown()
    }

    /**
     * Always writes to logcat; the debug sink gets the message only while an activity is attached,
     * posted to the UI thread because event sinks are used from the main thread.
     */
    fun log(message: String) {
        Log.d("MinttBluetoothPlugin", message)
        activity?.runOnUiThread {
            debugSink?.success(message)
        }
    }

    /**
     * Collects upper-cased remote addresses under the connections lock; a connection whose address
     * lookup throws or gives null is skipped, so two connections with one failing give a set of
     * one.
     */
    fun getConnectedAddresses(): HashSet<String> {
        val connectedAddresses = HashSet<String>()
        synchronized(connections) {
            for (i in 0 until connections.size()) {
                val connection = connections[connections.keyAt(i)]
                val address = try {
                    connection?.socket?.remoteDevice?.address
                } catch (e: Exception) {
                    null
                }
                if (address != null) {
                    connectedAddresses.add(address.uppercase())
                }
            }
        }
        return connectedAddresses
    }
    
    /**
     * Start continuous device scanning on a background thread.
     */
    private fun startContinuousScan() {
        // A second start while running only logs and returns.
        if (continuousScanRunning) {
            log("Continuous scan already running")
            return
        }
        
        continuousScanRunning = true
        log("Starting continuous device scanning")
        
        // The runnable runs on a new thread, kept in scanThread so onDetachedFromActivity can
        // interrupt it.
        scanThread = Thread(ScanRunnable(this, 2)).apply {
            start()
        }
    }
    
    companion object {
        /**
         * Service record UUID used for both the secure and the insecure socket in connect.
         */
        val SPP_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

        /**
         * Matched in onActivityResult to answer the pending requestEnable call.
         */
        private const val REQUEST_ENABLE_BT = 1337
        private const val REQUEST_DISCOVERABLE = 2137

        /**
         * Reads from [stream] until [target] is found in the accumulated [accumulated] string
         * or until [timeoutMs] milliseconds elapse. Appends received text to [accumulated].
         * Returns true if the marker was found, false on timeout or read failure.
         */
        fun readUntil(stream: InputStream, accumulated: StringBuilder, target: String, timeoutMs: Long): Boolean {
            // One deadline covers the whole wait, not each read.
            val deadline = System.currentTimeMillis() + timeoutMs
            val buf = ByteArray(256)

            // The whole buffer is searched each pass, so a target already in accumulated returns
            // true at once without reading.
            while (accumulated.indexOf(target) < 0) {
                if (System.currentTimeMillis() >= deadline) return false
                // An error from available gives -1, which takes the sleep branch, so the loop
                // keeps waiting until the deadline.
                val available = try { stream.available() } catch (_: IOException) { -1 }
                if (available > 0) {
                    // Reads at most what is available, capped at 256 bytes; 300 available bytes
                    // take two passes, 256 then 44.
                    val n = try {
                        stream.read(buf, 0, minOf(available, buf.size))
                    } catch (_: IOException) {
                        -1
                    }
                    // A read of zero or less, at end of stream or on an error, ends the wait with
                    // false.
                    if (n > 0) accumulated.append(String(buf, 0, n)) else return false
                } else {
                    // Polls every 50 ms while nothing is available; an interrupt during the sleep
                    // returns false.
                    try { Thread.sleep(50) } catch (_: InterruptedException) { return false }
                }
            }
            return true
        }
    }
}
