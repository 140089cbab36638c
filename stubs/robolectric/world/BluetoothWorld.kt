// Stand-in for the phone's Bluetooth radio and the devices in range (no device here), built on
// Robolectric's shadows: discovery reports the devices in range, each RFCOMM socket reaches its
// device, and a device with a key plays the sensor side of the RSSI probe.
package world

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import android.content.Intent
import android.os.Handler
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowBluetoothAdapter
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowBluetoothSocket
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.UUID

object BluetoothWorld {
    class Device(val address: String, val name: String, val rssi: Int, val key: String?, val rssiReply: String)

    val inRange = LinkedHashMap<String, Device>()
    var switching = false

    /** What the devices received, as `<address> <text>`. */
    val received: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    val adapter: BluetoothAdapter get() = BluetoothAdapter.getDefaultAdapter()

    fun device(
        address: String,
        name: String,
        bonded: Boolean = false,
        rssi: Int = -60,
        key: String? = null,
        rssiReply: String = "{\"rssi\": $rssi}!!END",
    ) {
        inRange[address] = Device(address, name, rssi, key, rssiReply)
        val remote = adapter.getRemoteDevice(address)
        shadowOf(remote).setName(name)
        shadowOf(remote).setCreatedBond(true)
        if (bonded) {
            shadowOf(remote).setBondState(BluetoothDevice.BOND_BONDED)
            shadowOf(adapter).setBondedDevices(adapter.bondedDevices + remote)
        }
    }

    /** The system switches Bluetooth, with the broadcasts that a phone sends. */
    fun switch(on: Boolean) {
        broadcastState(if (on) BluetoothAdapter.STATE_TURNING_ON else BluetoothAdapter.STATE_TURNING_OFF)
        switching = true
        shadowOf(adapter).setEnabled(on)
        switching = false
        broadcastState(if (on) BluetoothAdapter.STATE_ON else BluetoothAdapter.STATE_OFF)
    }

    private fun broadcastState(state: Int) {
        shadowOf(adapter).setState(state)
        RuntimeEnvironment.getApplication().sendBroadcast(
            Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, state)
        )
    }

    /** Reports each device in range, then the end of the discovery, as the radio does. */
    fun reportDiscovery() {
        val context = RuntimeEnvironment.getApplication()
        for (device in inRange.values) {
            context.sendBroadcast(
                Intent(BluetoothDevice.ACTION_FOUND)
                    .putExtra(BluetoothDevice.EXTRA_DEVICE, adapter.getRemoteDevice(device.address))
                    .putExtra(BluetoothDevice.EXTRA_NAME, device.name)
                    .putExtra(BluetoothDevice.EXTRA_RSSI, device.rssi.toShort())
            )
        }
        adapter.cancelDiscovery()
        context.sendBroadcast(Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED))
    }

    /** The device side of one RFCOMM link: prints what it receives and answers the probe. */
    fun serve(device: Device, input: InputStream, output: OutputStream) {
        Thread {
            try {
                if (device.key != null) output.write("auth\r\n".toByteArray())
                val buffer = ByteArray(256)
                val pending = StringBuilder()
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    val text = String(buffer, 0, n)
                    received.add("${device.address} ${text.trimEnd()}")
                    println("device ${device.address} received ${text.trimEnd()}")
                    pending.append(text)
                    while (device.key != null && pending.contains("\r\n")) {
                        val line = pending.substring(0, pending.indexOf("\r\n"))
                        pending.delete(0, line.length + 2)
                        when (line) {
                            "auth=${device.key}" -> output.write("ready\r\n".toByteArray())
                            "rssi" -> output.write(device.rssiReply.toByteArray())
                        }
                    }
                }
            } catch (e: IOException) {
                // The link was closed.
            }
        }.apply { isDaemon = true }.start()
    }
}

@Implements(BluetoothAdapter::class)
class WorldAdapterShadow : ShadowBluetoothAdapter() {
    @Implementation
    override fun startDiscovery(): Boolean {
        val started = super.startDiscovery()
        if (started) Handler(Looper.getMainLooper()).post { BluetoothWorld.reportDiscovery() }
        return started
    }

    @Implementation
    override fun disable(): Boolean {
        if (BluetoothWorld.switching) return super.disable()
        BluetoothWorld.switch(false)
        return true
    }
}

@Implements(BluetoothDevice::class)
class WorldDeviceShadow : ShadowBluetoothDevice() {
    @RealObject
    lateinit var device: BluetoothDevice

    /** A socket that knows its device, as the platform's does. */
    @Implementation
    override fun createRfcommSocketToServiceRecord(uuid: UUID): BluetoothSocket =
        device.createInsecureRfcommSocketToServiceRecord(uuid)
}

@Implements(BluetoothSocket::class)
class WorldSocketShadow : ShadowBluetoothSocket() {
    @RealObject
    lateinit var socket: BluetoothSocket

    @Implementation
    override fun connect() {
        val device = BluetoothWorld.inRange[socket.remoteDevice.address] ?: throw IOException("Host is down")
        super.connect()
        BluetoothWorld.serve(device, outputStreamSink, inputStreamFeeder)
    }

    /** Closing ends both directions, so each side's reader sees the end of the stream. */
    @Implementation
    override fun close() {
        super.close()
        outputStream.close()
        inputStreamFeeder.close()
    }
}
