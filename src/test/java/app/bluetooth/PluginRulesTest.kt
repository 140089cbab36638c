/*
 * Pins down the rules below the plugin's calls, through a Host. It covers how the RSSI prober
 * reads replies and counts failures, readUntil's deadline, the thirty-second discovery window,
 * ScanReceiver's updates and end of stream, one shared dialog for concurrent permission requests,
 * write preferring string to bytes, and each removeDeviceBond branch. The tests reach into plugin
 * fields such as devices, failCounts and continuousScanRunning directly.
 */
package app.bluetooth

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Intent
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import world.BluetoothWorld
import java.io.ByteArrayInputStream

/** The rules, branches and error paths that the plugin's calls rest on. */
@RunWith(RobolectricTestRunner::class)
class PluginRulesTest {
    private val host = Host(print = false)

    private fun until(done: () -> Boolean) = assertTrue(host.runUntil(done = done))

    @After
    fun stop() = host.stop()

    @Test
    fun proberParsesRepliesAndCountsOnlyLastingFailures() {
        host.start()
        BluetoothWorld.switch(true)
        // Set by reflection to zero so the test does not wait out a probing interval between
        // rounds.
        ReflectionHelpers.setField(host.plugin, "probeIntervalSec", 0)
        // A tab inside the JSON still parses to -67. A quoted number and a reply with no rssi are
        // both expected to count as lost devices.
        val replies = mapOf(
            "00:00:00:00:00:01" to "{\"rssi\":\t-67}!!END",
            "00:00:00:00:00:02" to "{\"rssi\": \"-67\"}!!END",
            "00:00:00:00:00:03" to "{\"level\": 3}!!END",
        )
        for ((address, reply) in replies) {
            BluetoothWorld.device(address, "ISA-Sensor", key = "k", rssiReply = reply)
            // Each address is entered straight into devices, which the test expects the prober to
            // walk.
            host.plugin.devices[address] = mapOf("name" to "ISA-Sensor")
        }
        // A known device with no simulated counterpart is expected to be logged as a transient
        // failure, never sent as an event and never given a fail count.
        host.plugin.devices["00:00:00:00:00:04"] = mapOf("name" to "ORBP2R-out-of-range")
        host.call("setAuthSecret", mapOf("secret" to "k"))
        until {
            host.eventsOn("discovery").containsAll(listOf(
                mapOf("type" to "rssiUpdate", "address" to "00:00:00:00:00:01", "rssi" to -67),
                mapOf("type" to "deviceLost", "address" to "00:00:00:00:00:02"),
                mapOf("type" to "deviceLost", "address" to "00:00:00:00:00:03"),
            )) && host.eventsOn("debug").any { (it as String).startsWith("RSSI prober 00:00:00:00:00:04 transient") }
        }
        // Stops the prober before the checks so that no further round adds events under the
        // asserts.
        host.plugin.rssiStopped = true
        assertFalse(host.eventsOn("discovery").any { (it as Map<*, *>)["address"] == "00:00:00:00:00:04" })
        assertFalse(host.eventsOn("discovery").contains(mapOf("type" to "deviceLost", "address" to "00:00:00:00:00:01")))
        // Read under the map's monitor because the prober thread may still be running.
        assertFalse(synchronized(host.plugin.failCounts) { host.plugin.failCounts.containsKey("00:00:00:00:00:04") })
    }

    @Test
    fun readUntilHonoursItsDeadline() {
        val begin = System.currentTimeMillis()
        // With an empty stream and no match, readUntil keeps trying until the 200 ms deadline and
        // then answers false.
        assertFalse(MinttBluetoothPlugin.readUntil(ByteArrayInputStream(ByteArray(0)), StringBuilder(), "auth\r\n", 200))
        assertTrue(System.currentTimeMillis() - begin >= 200)
        // A builder that already holds the terminator answers true even with a zero deadline.
        assertTrue(MinttBluetoothPlugin.readUntil(ByteArrayInputStream(ByteArray(0)), StringBuilder("auth\r\n"), "auth\r\n", 0))
        val read = StringBuilder()
        // Everything read is appended to the builder, terminator included.
        assertTrue(MinttBluetoothPlugin.readUntil(ByteArrayInputStream("{\"rssi\": 1}!!END".toByteArray()), read, "!!END", 200))
        assertEquals("{\"rssi\": 1}!!END", read.toString())
    }

    @Test
    fun discoveredDevicesDropThoseNotSeenFor30Seconds() {
        host.start().allow = false
        // Without permission, the call fails with no_permissions.
        assertTrue(host.call("getDiscoveredDevices").startsWith("error getDiscoveredDevices no_permissions"))
        host.allow = true
        val now = System.currentTimeMillis()
        // A device seen 31 s ago is past the 30 s window and is dropped, one seen 1 s ago is kept,
        // and C with no lastSeen is dropped as well. The dropping also removes them from devices
        // itself.
        host.plugin.devices["A"] = mapOf("address" to "A", "lastSeen" to now - 31000)
        host.plugin.devices["B"] = mapOf("address" to "B", "lastSeen" to now - 1000)
        host.plugin.devices["C"] = mapOf("address" to "C")
        assertEquals("reply getDiscoveredDevices [{address=B, lastSeen=${now - 1000}}]", host.call("getDiscoveredDevices"))
        assertEquals(setOf("B"), host.plugin.devices.keys)
    }

    @Test
    fun scanReceiverReplacesRepeatsAndEndsOnlyANonContinuousCycle() {
        host.start()
        val context = RuntimeEnvironment.getApplication()
        val receiver = ScanReceiver(host.plugin, 0)
        val device = BluetoothWorld.adapter.getRemoteDevice("00:00:00:00:00:01")
        // The same device found twice keeps one entry with the later rssi, -50, yet both sightings
        // are sent as events.
        for (rssi in listOf(-80, -50)) {
            receiver.onReceive(context, Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, rssi.toShort()))
        }
        assertEquals(-50, host.plugin.devices.values.single()["rssi"])
        assertEquals(2, host.eventsOn("discovery").size)
        // While continuous scanning runs, a finished discovery leaves the stream open. Otherwise
        // it sends endOfStream and clears the sink.
        host.plugin.continuousScanRunning = true
        receiver.onReceive(context, Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertFalse(host.eventsOn("discovery").contains("endOfStream"))
        host.plugin.continuousScanRunning = false
        receiver.onReceive(context, Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
        assertEquals("endOfStream", host.eventsOn("discovery").last())
        assertEquals(null, host.plugin.discoverySink)
    }

    @Test
    fun permissionRequestsJoinTheOneInFlight() {
        host.start()
        val answers = ArrayList<Boolean>()
        host.plugin.requestPermissions { answers.add(it) }
        // A second request while one is pending joins it rather than opening a new dialog, and
        // both callbacks get the one answer.
        val dialog = shadowOf(host.activity).lastRequestedPermission
        host.plugin.requestPermissions { answers.add(it) }
        assertSame(dialog, shadowOf(host.activity).lastRequestedPermission)
        host.runFor(20)
        assertEquals(listOf(true, true), answers)
        // With no activity attached, a request is answered false at once.
        host.plugin.onDetachedFromActivity()
        host.plugin.requestPermissions { answers.add(it) }
        assertEquals(listOf(true, true, false), answers)
    }

    @Test
    fun writePrefersStringToBytes() {
        host.start()
        BluetoothWorld.switch(true)
        BluetoothWorld.device("00:00:00:00:00:01", "Headset")
        val id = host.call("connect", mapOf("address" to "00:00:00:00:00:01")).substringAfterLast(' ').toInt()
        // When both string and bytes are given, only the string reaches the device.
        host.call("write", mapOf("id" to id, "string" to "text", "bytes" to byteArrayOf(98)))
        until { BluetoothWorld.received.isNotEmpty() }
        assertEquals(listOf("00:00:00:00:00:01 text"), BluetoothWorld.received)
    }

    @Test
    fun removeDeviceBondBranches() {
        host.start()
        BluetoothWorld.switch(true)
        BluetoothWorld.device("00:00:00:00:00:01", "Headset", bonded = true)
        val remove = { address: String -> host.call("removeDeviceBond", mapOf("address" to address)) }
        // Devices that are not bonded, or are still bonding, are refused with their own codes. A
        // bonded device is unbonded and then reports BOND_NONE, 10.
        assertEquals("error removeDeviceBond not_bonded L'appareil n'est pas appairé", remove("00:00:00:00:00:02"))
        shadowOf(BluetoothWorld.adapter.getRemoteDevice("00:00:00:00:00:02")).setBondState(BluetoothDevice.BOND_BONDING)
        assertEquals("error removeDeviceBond bonding_in_progress L'appairage est en cours", remove("00:00:00:00:00:02"))
        assertEquals("reply removeDeviceBond true", remove("00:00:00:00:00:01"))
        assertEquals("reply getDeviceBondState 10", host.call("getDeviceBondState", mapOf("address" to "00:00:00:00:00:01")))
        // A malformed address fails with unbond_error, and a missing address fails with
        // invalid_argument.
        assertTrue(remove("not an address").startsWith("error removeDeviceBond unbond_error"))
        assertTrue(host.call("removeDeviceBond").startsWith("error removeDeviceBond invalid_argument"))
    }
}
