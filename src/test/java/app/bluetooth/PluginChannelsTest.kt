/*
 * Drives each method and event channel of the plugin through the example Host against the
 * simulated adapter. It checks the exact lines Host.call builds: reply with the result, error with
 * code and message, or notImplemented. started starts the host and switches the adapter on.
 * discover adds a sensor with an RSSI and key plus a bonded headset, starts discovery and waits
 * for two discovery events. Each test stops the host afterwards.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.provider.Settings
import example.Host
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import world.BluetoothWorld
import java.util.concurrent.atomic.AtomicReference

/** Each call of the method channel and each event channel, through the example host. */
@RunWith(RobolectricTestRunner::class)
class PluginChannelsTest {
    private val host = Host(print = false)
    private val sensor = "00:11:22:33:44:55"
    private val headset = "66:77:88:99:AA:BB"

    private fun started(): Host = host.start().also { BluetoothWorld.switch(true) }

    /**
     * Fails the test when the condition does not hold within runUntil's default ten seconds.
     */
    private fun until(done: () -> Boolean) = assertTrue(host.runUntil(done = done))

    private fun discover() {
        BluetoothWorld.device(sensor, "ORBPER-0001", rssi = -58, key = "s3cret")
        BluetoothWorld.device(headset, "Headset", bonded = true)
        host.call("startDiscovery")
        // Two events are expected, one for each simulated device.
        until { host.eventsOn("discovery").size >= 2 }
    }

    /**
     * The id is the last word of the reply line; for example, reply connect 1 gives 1.
     */
    private fun connect(address: String): Int = host.call("connect", mapOf("address" to address)).substringAfterLast(' ').toInt()

    @After
    fun stop() = host.stop()

    @Test
    fun isAvailableAndUnavailableBeforeAnActivity() {
        // Attached to the engine only, with no activity, isAvailable answers false and isEnabled
        // fails with bluetooth_unavailable.
        host.plugin.onAttachedToEngine(host.engine)
        assertEquals("reply isAvailable false", host.call("isAvailable"))
        assertTrue(host.call("isEnabled").startsWith("error isEnabled bluetooth_unavailable"))
        host.plugin.onAttachedToActivity(host.binding)
        assertEquals("reply isAvailable true", host.call("isAvailable"))
    }

    @Test
    fun adapterOnOrOffAndItsState() {
        started()
        assertEquals("reply isEnabled true", host.call("isEnabled"))
        assertEquals("reply isOn true", host.call("isOn"))
        // Switching the world off directly is seen at once by isOn and by getState.
        BluetoothWorld.switch(false)
        assertEquals("reply isOn false", host.call("isOn"))
        assertEquals("reply getState ${BluetoothAdapter.STATE_OFF}", host.call("getState"))
    }

    @Test
    fun addressAndName() {
        started()
        // Sets the address on the shadow of the simulated adapter, which getAddress then reports.
        shadowOf(BluetoothWorld.adapter).setAddress("01:02:03:04:05:06")
        assertEquals("reply getAddress 01:02:03:04:05:06", host.call("getAddress"))
        assertEquals("reply setName true", host.call("setName", mapOf("name" to "Bench")))
        assertEquals("reply getName Bench", host.call("getName"))
        // A setName without a name argument fails with invalid_argument.
        assertEquals("error setName invalid_argument Le nom est requis", host.call("setName"))
    }

    @Test
    fun requestEnableAnsweredFromTheDialog() {
        started()
        BluetoothWorld.switch(false)
        // While call pumps, the host sees the enable request, accepts it and switches the adapter
        // on, so requestEnable answers true.
        assertEquals("reply requestEnable true", host.call("requestEnable"))
        assertTrue(host.plugin.continuousScanRunning) // the permission dialog opened with it still answers its own callers
        // The adapter is already on here, and the answer is still true.
        assertEquals("reply requestEnable true", host.call("requestEnable"))
        BluetoothWorld.switch(false)
        host.allow = false
        // With allow false, the host cancels the dialog and requestEnable answers false.
        assertEquals("reply requestEnable false", host.call("requestEnable"))
        host.allow = true
        assertEquals("reply requestEnable true", host.call("requestEnable"))
        assertTrue(BluetoothWorld.adapter.isEnabled)
    }

    @Test
    fun requestDisableTurnsItOff() {
        started()
        // Turns the adapter off. A second call while it is already off answers false.
        assertEquals("reply requestDisable true", host.call("requestDisable"))
        assertFalse(BluetoothWorld.adapter.isEnabled)
        assertEquals("reply requestDisable false", host.call("requestDisable"))
    }

    @Test
    fun openSettingsStartsTheSettingsScreen() {
        started()
        // openSettings answers null at once. The brief run lets the host record the intent it
        // started.
        assertEquals("reply openSettings null", host.call("openSettings"))
        host.runFor(10)
        assertTrue(host.started.any { it.action == Settings.ACTION_BLUETOOTH_SETTINGS })
    }

    @Test
    fun ensurePermissionsAsksAndTheFirstCallStartsScanning() {
        started()
        // The test expects the first ensurePermissions, once granted, to start the continuous scan
        // as well.
        assertEquals("reply ensurePermissions true", host.call("ensurePermissions"))
        assertTrue(host.plugin.continuousScanRunning)
    }

    @Test
    fun bondedDevicesAsMaps() {
        started()
        BluetoothWorld.device(headset, "Headset", bonded = true)
        // These maps carry a class key where DeviceListHandler's maps carry isConnected.
        assertEquals(
            "reply getBondedDevices [{address=$headset, name=Headset, bondState=12, type=0, class=null}]",
            host.call("getBondedDevices"),
        )
    }

    @Test
    fun bondedDevicesBondAndConnectRefusedWithoutPermission() {
        // With allow false, each call asks for permission, is denied and fails with
        // permission_denied.
        started().allow = false
        assertTrue(host.call("getBondedDevices").startsWith("error getBondedDevices permission_denied"))
        assertTrue(host.call("bondDevice", mapOf("address" to sensor)).startsWith("error bondDevice permission_denied"))
        assertTrue(host.call("connect", mapOf("address" to sensor)).startsWith("error connect permission_denied"))
    }

    @Test
    fun startDiscoverySendsEachFoundDevice() {
        started()
        discover()
        // The first event is the sensor. Its rssi is the one given to the simulated device, and
        // its address sits inside a nested device map.
        val found = host.eventsOn("discovery").first() as Map<*, *>
        assertEquals(-58, found["rssi"])
        assertEquals(sensor, (found["device"] as Map<*, *>)["address"])
    }

    @Test
    fun discoveredDevicesSeenLately() {
        started()
        discover()
        val reply = host.call("getDiscoveredDevices")
        // Both discovered devices must appear in the reply; their order is not checked.
        assertTrue(reply, reply.contains("address=$sensor") && reply.contains("address=$headset"))
    }

    @Test
    fun cancelDiscoveryStopsACycle() {
        started()
        // Starts one scan cycle directly rather than through the method channel, so only
        // cancelDiscovery can end it here.
        ScanCycleHandler(host.plugin, 0).invoke(true)
        assertEquals("reply isDiscovering true", host.call("isDiscovering"))
        host.call("cancelDiscovery")
        assertEquals("reply isDiscovering false", host.call("isDiscovering"))
        // cancelDiscovery also stops the simulated adapter's own discovery.
        assertFalse(BluetoothWorld.adapter.isDiscovering)
    }

    @Test
    fun bondDeviceStartsBonding() {
        started()
        BluetoothWorld.device(sensor, "ORBPER-0001")
        assertEquals("reply bondDevice true", host.call("bondDevice", mapOf("address" to sensor)))
    }

    @Test
    fun removeDeviceBond() {
        started()
        BluetoothWorld.device(headset, "Headset", bonded = true)
        assertEquals("reply removeDeviceBond true", host.call("removeDeviceBond", mapOf("address" to headset)))
    }

    @Test
    fun deviceBondState() {
        started()
        BluetoothWorld.device(headset, "Headset", bonded = true)
        // 12 is BOND_BONDED for the bonded headset, and 10 is BOND_NONE for an address that was
        // never bonded.
        assertEquals("reply getDeviceBondState 12", host.call("getDeviceBondState", mapOf("address" to headset)))
        assertEquals("reply getDeviceBondState 10", host.call("getDeviceBondState", mapOf("address" to sensor)))
    }

    @Test
    fun connectWriteAndDisconnect() {
        started()
        BluetoothWorld.device(headset, "Headset")
        val id = connect(headset)
        // Once connected, the headset's address is among the connected addresses.
        assertEquals(setOf(headset), host.plugin.getConnectedAddresses())
        assertEquals("reply write null", host.call("write", mapOf("id" to id, "bytes" to "hi".toByteArray())))
        // The simulated device records what it receives as its address, a space and the text.
        until { BluetoothWorld.received.contains("$headset hi") }
        // An unknown id fails with invalid_connection before the string is looked at.
        assertEquals("error write invalid_connection Connexion non trouvée", host.call("write", mapOf("id" to id + 1, "string" to "x")))
        // With neither string nor bytes given, write fails with invalid_argument.
        assertTrue(host.call("write", mapOf("id" to id)).startsWith("error write invalid_argument"))
        assertEquals("reply disconnect null", host.call("disconnect", mapOf("id" to id)))
        // Closing the socket ends the connection's reading thread, which logs its end on the debug
        // channel. A second disconnect of the same id still answers null.
        until { host.eventsOn("debug").contains("Connection $id ended") }
        assertEquals("reply disconnect null", host.call("disconnect", mapOf("id" to id)))
        // Calls onMethodCall from the test thread rather than through Host. This checks that a
        // failed connect is answered on the main looper's thread.
        val failedOn = AtomicReference<Thread>()
        host.plugin.onMethodCall(MethodCall("connect", mapOf("address" to sensor)), object : MethodChannel.Result {
            override fun success(result: Any?) = fail()
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) = failedOn.set(Thread.currentThread())
            override fun notImplemented() = fail()
        })
        until { failedOn.get() != null }
        assertSame(Looper.getMainLooper().thread, failedOn.get())
    }

    @Test
    fun setAuthSecretProbesTheSensors() {
        started()
        discover()
        host.call("setAuthSecret", mapOf("secret" to "s3cret"))
        // Setting the secret starts probing. The sensor sends back an RSSI update, and it is
        // expected to have received the secret as auth=.
        until { host.eventsOn("discovery").contains(mapOf("type" to "rssiUpdate", "address" to sensor, "rssi" to -58)) }
        assertTrue(BluetoothWorld.received.contains("$sensor auth=s3cret"))
    }

    @Test
    fun unknownMethodIsNotImplemented() {
        started()
        // Any method name the plugin does not handle answers notImplemented.
        assertEquals("notImplemented frobnicate", host.call("frobnicate"))
    }

    @Test
    fun stateChangesAndOffClosesConnections() {
        started()
        BluetoothWorld.device(headset, "Headset")
        connect(headset)
        // Switching off sends TURNING_OFF and then OFF on the state stream, and every open
        // connection is expected to be closed.
        BluetoothWorld.switch(false)
        host.runFor(50)
        assertEquals(listOf(BluetoothAdapter.STATE_TURNING_OFF, BluetoothAdapter.STATE_OFF), host.eventsOn("state").takeLast(2))
        assertEquals(0, host.plugin.connections.size())
    }

    @Test
    fun discoveryStreamEndsAfterACycleThatIsNotContinuous() {
        started()
        BluetoothWorld.device(sensor, "ORBPER-0001")
        // Runs a mode-0 ScanRunnable directly, outside continuous scanning. The discovery stream
        // must end after that cycle, having carried one device map.
        ScanRunnable(host.plugin, 0).run()
        host.runFor(100)
        assertEquals("endOfStream", host.eventsOn("discovery").last())
        assertEquals(1, host.eventsOn("discovery").count { it is Map<*, *> })
    }

    @Test
    fun debugCarriesTheLogLines() {
        started()
        host.call("startDiscovery")
        // startDiscovery's log line must already be on the debug channel by the time its reply has
        // come back.
        assertTrue(host.eventsOn("debug").contains("Starting continuous device scanning"))
    }

    @Test
    fun detachStopsScanningProberAndConnections() {
        started()
        BluetoothWorld.device(headset, "Headset")
        val connection = host.plugin.connections[connect(headset)]
        host.call("setAuthSecret", mapOf("secret" to "s3cret"))
        // After stop, scanning and the RSSI prober are off, every channel handler is unregistered,
        // and the open connection's thread ends within two seconds.
        host.stop()
        assertFalse(host.plugin.continuousScanRunning)
        assertTrue(host.plugin.rssiStopped)
        assertTrue(host.messenger.handlers.isEmpty())
        connection.join(2000)
        assertFalse(connection.isAlive)
    }
}
