/*
 * Calls the plugin's callback objects directly with the granted flag a permission check would give
 * them, against a started Host whose simulated adapter is on with one headset. answer runs an
 * action with a recording Result, pumps the host until that Result is set, and returns what it
 * got. Each test stops the host afterwards.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.content.Intent
import example.Host
import io.flutter.plugin.common.MethodChannel
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.BluetoothWorld

/** The plugin's callback classes: DeviceActionLambda, DeviceListHandler mode 1, PermissionCallback. */
@RunWith(RobolectricTestRunner::class)
class PluginCallbacksTest {
    private val host = Host(print = false)
    private val headset = "00:00:00:00:00:01"

    private class Answer : MethodChannel.Result {
        /**
         * Volatile because the plugin may answer on another thread while the test thread polls it.
         */
        @Volatile var value: String? = null

        override fun success(result: Any?) { value = "success $result" }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) { value = "error $errorCode" }

        override fun notImplemented() { value = "notImplemented" }
    }

    private fun answer(action: (Answer) -> Unit): String? {
        val answer = Answer()
        action(answer)
        // runUntil gives up after its default bound, so a callback that never answers yields null
        // instead of hanging the test.
        host.runUntil { answer.value != null }
        return answer.value
    }

    private fun start() {
        host.start()
        BluetoothWorld.switch(true)
        BluetoothWorld.device(headset, "Headset")
    }

    @After
    fun stop() = host.stop()

    @Test
    fun connectAfterAPermissionCheck() {
        start()
        // In mode 0, the callback connects. The test expects id 1 and a connection thread that is
        // alive and reading.
        assertEquals("success 1", answer { DeviceActionLambda(it, host.plugin, headset, 0).invoke(true) })
        assertTrue(host.plugin.connections[1].isAlive)
        // An address with no simulated device fails with connection_failed. A false grant answers
        // no_permissions without trying.
        assertEquals("error connection_failed", answer { DeviceActionLambda(it, host.plugin, "00:00:00:00:00:09", 0).invoke(true) })
        assertEquals("error no_permissions", answer { DeviceActionLambda(it, host.plugin, headset, 0).invoke(false) })
    }

    @Test
    fun bondAnswersWhenTheBondCompletes() {
        start()
        val pending = Answer()
        // In mode 1, the callback bonds. Its answer waits for a bond-state broadcast instead of
        // coming at once.
        DeviceActionLambda(pending, host.plugin, headset, 1).invoke(true)
        val device = BluetoothWorld.adapter.getRemoteDevice(headset)
        RuntimeEnvironment.getApplication().sendBroadcast(Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED))
        // After the BOND_BONDED broadcast is delivered, the waiting caller gets true and the
        // plugin's bond receiver is cleared.
        host.runFor(20)
        assertEquals("success true", pending.value)
        assertNull(host.plugin.bondReceiver)
        // A device that is already bonding is refused with already_bonding.
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDING)
        assertEquals("error already_bonding", answer { DeviceActionLambda(it, host.plugin, headset, 1).invoke(true) })
    }

    @Test
    fun bondedDevicesList() {
        start()
        BluetoothWorld.device(headset, "Headset", bonded = true)
        // Mode 1 of DeviceListHandler lists bonded devices as maps. A bondState of 12 is
        // BluetoothDevice.BOND_BONDED.
        assertEquals(
            "success [{bondState=12, address=$headset, name=Headset, isConnected=false, type=0}]",
            answer { DeviceListHandler(it, host.plugin, 1).invoke(true) },
        )
        assertEquals("error no_permissions", answer { DeviceListHandler(it, host.plugin, 1).invoke(false) })
    }

    @Test
    fun permissionAnswerReachesTheWaitingCallbacks() {
        host.start()
        val granted = ArrayList<Boolean>()
        // The host is never pumped here, so no dialog is answered. PermissionCallback delivers the
        // outcome instead: success true counts as granted and an error counts as denied.
        host.plugin.requestPermissions { granted.add(it) }
        PermissionCallback(host.plugin).success(true)
        host.plugin.requestPermissions { granted.add(it) }
        PermissionCallback(host.plugin).error("denied", null, null)
        assertEquals(listOf(true, false), granted)
    }
}
