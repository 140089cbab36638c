/*
 * Runs one of three background jobs, chosen by mode, against the shared plugin state. Mode 0
 * starts a permission request for a scan cycle unless discovery is already running. Mode 1 is a
 * long-running prober that opens an RFCOMM socket to each matching device, authenticates with the
 * shared secret, reads an RSSI value and posts an update or a loss event to the UI thread. Any
 * other mode repeatedly queues mode-0 runs on the UI thread. The prober reads plugin.devices,
 * plugin.failCounts and plugin.authSecret only under their locks.
 */
package app.bluetooth

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothSocket
import java.io.IOException
import java.util.HashMap

class ScanRunnable(val plugin: MinttBluetoothPlugin, val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            0 -> {
                // While discovery is active a mode-0 run does nothing, so repeated posts from the
                // continuous loop do not stack permission requests.
                if (!plugin.discovering) {
                    plugin.log("Starting scan cycle")
                    plugin.requestPermissions(ScanCycleHandler(plugin, 0))
                }
            }
            1 -> {
                // Each pass reads the secret, probes every candidate once, then waits
                // probeIntervalSec seconds, until rssiStopped is set.
                while (!plugin.rssiStopped) {
                    val key = synchronized(plugin.authLock) { plugin.authSecret }
                    // Without a secret nothing can authenticate, so it re-checks every 2 s; an
                    // interrupt during that wait ends the prober.
                    if (key.isNullOrEmpty()) {
                        try { Thread.sleep(2000) } catch (e: InterruptedException) { break }
                        continue
                    }
                    val candidates = ArrayList<ProbeTarget>()
                    // Candidates are copied under the lock so the slow socket work below never
                    // holds plugin.devices; only names starting with one of the five listed
                    // prefixes qualify.
                    synchronized(plugin.devices) {
                        for ((address, info) in plugin.devices) {
                            val name: String? = info["name"] as? String
                            if (name != null && (name.startsWith("ORBPER-") || name.startsWith("ORBP2R-") || name.startsWith("ISA-Sensor") || name.startsWith("ISA-FD") || name.startsWith("ISA-Monitor"))) {
                                candidates.add(ProbeTarget(address, name))
                            }
                        }
                    }
                    val activeUsers = plugin.getConnectedAddresses()
                    for (candidate in candidates) {
                        if (plugin.rssiStopped) break
                        val upper = candidate.address.uppercase()
                        // Addresses are compared upper-cased; a device with a connected session is
                        // skipped without probing and without counting a failure.
                        if (activeUsers.contains(upper)) {
                            plugin.log("RSSI prober skipping ${candidate.address} — active user session")
                            continue
                        }
                        // transient marks connect-stage refusals that count neither as a failure
                        // nor toward deviceLost; err collects the reason for the log.
                        var transient = false
                        val err = StringBuilder()
                        // Probe over RFCOMM: wait for the greeting, authenticate, then ask for the RSSI
                        val probed = run {
                            var device: BluetoothDevice? = null
                            try {
                                device = plugin.bluetoothAdapter?.getRemoteDevice(candidate.address)
                            } catch (e: Exception) {
                                err.append("device lookup failed"); return@run null
                            }
                            if (device == null) { err.append("device lookup failed"); return@run null }
                            // Failures of this call are ignored so the probe still proceeds.
                            try { plugin.bluetoothAdapter?.cancelDiscovery() } catch (ignored: Exception) {}
                            var socket: BluetoothSocket? = null
                            // stage records how far the socket got, so the IOException handler can
                            // tell a failed connect from a failed exchange.
                            var stage = "create"
                            try {
                                socket = device.createRfcommSocketToServiceRecord(MinttBluetoothPlugin.SPP_UUID)
                                stage = "connect"
                                socket.connect()
                                stage = "io"
                                val input = socket.inputStream
                                val output = socket.outputStream
                                val buf = StringBuilder()
                                // Each step waits via readUntil for a marker with a limit in ms
                                // (2500, 2500, 5000); buf is cleared between steps so the parse
                                // below sees only the reply to rssi.
                                if (!MinttBluetoothPlugin.readUntil(input, buf, "auth\r\n", 2500)) { err.append("greeting timeout"); return@run null }
                                buf.setLength(0)
                                output.write("auth=${key}\r\n".toByteArray(Charsets.UTF_8))
                                output.flush()
                                if (!MinttBluetoothPlugin.readUntil(input, buf, "ready\r\n", 2500)) { err.append("ready timeout"); return@run null }
                                buf.setLength(0)
                                output.write("rssi\r\n".toByteArray(Charsets.UTF_8))
                                output.flush()
                                if (!MinttBluetoothPlugin.readUntil(input, buf, "!!END", 5000)) { err.append("rssi timeout"); return@run null }
                                val resp = buf.toString()
                                // The value is parsed by hand after the first "rssi" key: skip the
                                // colon and any spaces or tabs, accept one optional sign, then
                                // digits. E.g. {"rssi": -67} gives s at '-', p just past '7',
                                // parsed -67; a quoted or null value leaves p == s.
                                val rssiKey = resp.indexOf("\"rssi\"")
                                if (rssiKey < 0) { err.append("no rssi in response"); return@run null }
                                val colon = resp.indexOf(':', rssiKey)
                                if (colon < 0) { err.append("no rssi value"); return@run null }
                                var p = colon + 1
                                while (p < resp.length && (resp[p] == ' ' || resp[p] == '\t')) p++
                                val s = p
                                if (p < resp.length && (resp[p] == '-' || resp[p] == '+')) p++
                                while (p < resp.length && resp[p].isDigit()) p++
                                if (p == s) { err.append("rssi value not integer"); return@run null }
                                // Still needed: a lone sign such as "rssi": -x yields substring
                                // "-", and a digit run too long for Int also gives null.
                                val parsed = resp.substring(s, p).toIntOrNull()
                                if (parsed == null) { err.append("rssi parse"); return@run null }
                                parsed
                            } catch (e: IOException) {
                                // Only these connect-stage messages are transient; any other
                                // IOException, any non-IO exception, and every timeout or parse
                                // failure count toward maxFailures.
                                if (stage == "connect" && (e.message ?: "").let { it.contains("Connection refused", true) || it.contains("Host is down", true) || it.contains("Network is unreachable", true) }) transient = true
                                err.append("io: ").append(e.message ?: ""); null
                            } catch (e: Exception) {
                                err.append("err: ").append(e.message ?: ""); null
                            } finally {
                                // Runs on every path, including the early return@run exits, so the
                                // socket is closed after each probe.
                                try { socket?.close() } catch (ignored: Exception) {}
                            }
                        }
                        // A success clears the device's failure streak before posting an
                        // rssiUpdate event; if activity is null the event is dropped.
                        if (probed != null) {
                            synchronized(plugin.failCounts) { plugin.failCounts.remove(candidate.address) }
                            val data = HashMap<String, Any>()
                            data["type"] = "rssiUpdate"
                            data["address"] = candidate.address
                            data["rssi"] = probed
                            plugin.activity?.runOnUiThread(DeviceEventPoster(plugin, data, 1))
                            continue
                        }
                        if (transient) {
                            plugin.log("RSSI prober ${candidate.address} transient: $err")
                            continue
                        }
                        // Read and write happen under one lock; e.g. with maxFailures 3, the third
                        // consecutive counted failure posts deviceLost and removes the count so a
                        // new streak starts at 1.
                        val nextFails = synchronized(plugin.failCounts) {
                            val next = (plugin.failCounts[candidate.address] ?: 0) + 1
                            plugin.failCounts[candidate.address] = next
                            next
                        }
                        plugin.log("RSSI prober ${candidate.address} fail $nextFails/${plugin.maxFailures}: $err")
                        if (nextFails >= plugin.maxFailures) {
                            synchronized(plugin.failCounts) { plugin.failCounts.remove(candidate.address) }
                            val data = HashMap<String, Any>()
                            data["type"] = "deviceLost"
                            data["address"] = candidate.address
                            plugin.activity?.runOnUiThread(DeviceEventPoster(plugin, data, 0))
                        }
                    }
                    // The wait is split into 1 s sleeps so setting rssiStopped ends it within
                    // about a second; an interrupt here returns from run at once.
                    var elapsed = 0
                    while (elapsed < plugin.probeIntervalSec && !plugin.rssiStopped) {
                        try { Thread.sleep(1000) } catch (e: InterruptedException) { return }
                        elapsed++
                    }
                }
            }
            else -> doContinuousLoop()
        }
    }

    /**
     * This loop posts a mode-0 scan to the UI thread every scanIntervalMs while
     * continuousScanRunning stays true. An interrupt ends the loop, and any other error is only
     * logged.
     */
    private fun doContinuousLoop() {
        while (plugin.continuousScanRunning) {
            try {
                // A null adapter counts as disabled; the scan is queued on the UI thread rather
                // than run on this one.
                if (!plugin.discovering && plugin.bluetoothAdapter?.isEnabled == true) {
                    plugin.activity?.runOnUiThread(ScanRunnable(plugin, 0))
                }
                // The sleep runs even when nothing was posted, so a busy or disabled adapter is
                // polled once per scanIntervalMs.
                Thread.sleep(plugin.scanIntervalMs)
            } catch (e: InterruptedException) {
                plugin.log("Continuous scan interrupted")
                break
            } catch (e: Exception) {
                plugin.log("Error in continuous scan: ${e.message}")
            }
        }
        plugin.log("Continuous scanning stopped")
    }
}
