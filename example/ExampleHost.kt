/*
 * Reads the file named by the script system property, one command per line, and drives a Host and
 * the simulated Bluetooth world with it. The host is started before the first line and stopped
 * after the last.
 */
package example

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import world.BluetoothWorld
import java.io.File

/**
 * The example host: runs the script named by -Dscript (README), one command a line.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val host = Host().start()
        for (line in File(System.getProperty("script")).readLines()) {
            // Words are split on runs of whitespace. The first word picks the command, and a line
            // whose first word matches no branch is skipped.
            val words = line.trim().split(Regex("\\s+"))
            when (words[0]) {
                "call" -> host.call(words[1], words.drop(2).associate { argument(it) }.ifEmpty { null })
                "wait" -> host.runFor(words[1].toLong())
                "user" -> host.allow = words[1] == "allow"
                "adapter" -> BluetoothWorld.switch(words[1] == "on")
                "device" -> {
                    val options = words.drop(3).associate { argument(it) }
                    // Words 1 and 2 are the address and name. The word bonded anywhere on the line
                    // bonds the device, and rssi falls back to -60 when it is absent or not an
                    // integer.
                    BluetoothWorld.device(words[1], words[2], "bonded" in words, options["rssi"] as? Int ?: -60, options["key"]?.toString())
                }
            }
        }
        host.stop()
    }

    /**
     * Turns key=value into a typed pair. For example, bytes=1,2 gives a ByteArray, an integer
     * value gives an Int, true or false gives a Boolean, and anything else stays a String. A word
     * without = gets an empty value.
     */
    private fun argument(word: String): Pair<String, Any?> {
        val key = word.substringBefore('=')
        val value = word.substringAfter('=', "")
        return key to when {
            key == "bytes" -> value.split(',').map { it.trim().toByte() }.toByteArray()
            value.toIntOrNull() != null -> value.toInt()
            value == "true" || value == "false" -> value.toBoolean()
            else -> value
        }
    }
}
