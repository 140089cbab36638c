/*
 * Lets a test act as the Flutter side. start attaches the plugin to a fake engine and a
 * Robolectric activity and subscribes to its three event channels. call sends a method call and
 * pumps the main looper until it is answered. Every pump also answers any pending permission
 * request or activity started for a result, using the current allow setting. Events from all
 * channels collect in one ordered list and started intents in another; start must come before
 * call, and stop detaches the plugin.
 */
package example

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.bluetooth.MinttBluetoothPlugin
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import world.BluetoothWorld
import java.util.concurrent.atomic.AtomicReference

/**
 * Does a Flutter host's part under Robolectric: loads the plugin through the engine and activity
 * bindings, listens on its event channels, calls its methods and answers the dialogs it opens.
 */
class Host(val print: Boolean = true) {
    /**
     * A real activity built through Robolectric, so that requested permissions and started
     * activities can be read back from its shadow.
     */
    val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    val messenger = BinaryMessenger()
    val engine = FlutterPlugin.FlutterPluginBinding(RuntimeEnvironment.getApplication(), messenger)
    val binding = ActivityPluginBinding(activity)
    val plugin = MinttBluetoothPlugin()
    /**
     * Every event as a channel name paired with its value, in arrival order across the three
     * channels.
     */
    val events = ArrayList<Pair<String, Any?>>()
    val started = ArrayList<Intent>()

    /** How the user answers the permission and Bluetooth-enable dialogs. */
    var allow = true
    /**
     * The permission request already answered, compared by identity, because the shadow keeps
     * returning the last request and each one must be answered only once.
     */
    private var answeredRequest: Any? = null

    fun start(): Host {
        // Clears the world's in-range devices and received data so that a new host does not see
        // what an earlier run left there.
        BluetoothWorld.inRange.clear()
        BluetoothWorld.received.clear()
        plugin.onAttachedToEngine(engine)
        plugin.onAttachedToActivity(binding)
        // The handlers are looked up by channel name in the messenger, so the plugin must have
        // registered them in onAttachedToEngine; a missing handler fails the cast.
        for (channel in listOf("mintt_bluetooth/state", "mintt_bluetooth/discovery", "mintt_bluetooth/debug")) {
            (messenger.handlers[channel] as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
                override fun success(event: Any?) = event(channel, event)

                override fun endOfStream() = event(channel, "endOfStream")
            })
        }
        return this
    }

    private fun event(channel: String, value: Any?) {
        events.add(channel to value)
        say("event $channel $value")
    }

    fun say(line: String) {
        if (print) println(line)
    }

    /** Calls a method as the Dart side does and runs the main looper until the answer comes. */
    fun call(method: String, arguments: Map<String, Any?>? = null, boundMs: Long = 15000): String {
        val answer = AtomicReference<String>()
        val handler = messenger.handlers["mintt_bluetooth/methods"] as MethodChannel.MethodCallHandler
        handler.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) = answer.set("reply $method $result")

            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) =
                answer.set("error $method $errorCode $errorMessage")

            override fun notImplemented() = answer.set("notImplemented $method")
        })
        // The answer may come from a background thread posting to the main looper, so the looper
        // is pumped; if nothing has arrived within boundMs, the line reads no answer.
        runUntil(boundMs) { answer.get() != null }
        return (answer.get() ?: "no answer $method").also { say(it) }
    }

    /** Runs the main looper until [done] holds or [boundMs] pass; whether it holds. */
    fun runUntil(boundMs: Long = 10000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + boundMs
        // done is tested before each pump, so a condition that already holds returns without
        // pumping.
        while (!done() && System.currentTimeMillis() < deadline) pump()
        return done()
    }

    /** The events received on `mintt_bluetooth/<name>`. */
    fun eventsOn(name: String) = events.filter { it.first == "mintt_bluetooth/$name" }.map { it.second }

    /** Runs the main looper for [ms] so that background threads' posts are delivered. */
    fun runFor(ms: Long) {
        val deadline = System.currentTimeMillis() + ms
        // The do-while pumps at least once, even when ms is zero.
        do pump() while (System.currentTimeMillis() < deadline)
    }

    private fun pump() {
        // idle runs everything queued on the paused main looper, and the sleep gives background
        // threads time to post more.
        shadowOf(Looper.getMainLooper()).idle()
        answerDialogs()
        Thread.sleep(5)
    }

    /** Answers through the binding's listeners, as Flutter's activity forwards them. */
    private fun answerDialogs() {
        val request = shadowOf(activity).lastRequestedPermission
        if (request != null && request !== answeredRequest) {
            answeredRequest = request
            val permissions = request.requestedPermissions
            // Grants in the shadow application as well as through the listeners, so that later
            // permission checks by the app see the grant.
            if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
            val state = if (allow) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            binding.requestPermissionsResultListeners.forEach {
                it.onRequestPermissionsResult(request.requestCode, permissions, IntArray(permissions.size) { state })
            }
        }
        while (true) {
            val forResult = shadowOf(activity).nextStartedActivityForResult ?: break
            started.add(forResult.intent)
            // A negative request code comes from a plain startActivity, which expects no result,
            // so it is only recorded.
            if (forResult.requestCode < 0) continue
            // Accepting the enable dialog also switches the simulated adapter on, as the system
            // would.
            if (allow && forResult.intent.action == BluetoothAdapter.ACTION_REQUEST_ENABLE) BluetoothWorld.switch(true)
            val code = if (allow) Activity.RESULT_OK else Activity.RESULT_CANCELED
            binding.activityResultListeners.forEach { it.onActivityResult(forResult.requestCode, code, null) }
        }
    }

    fun stop() {
        // Detaches from the activity first and then from the engine. The final pump then delivers
        // whatever the teardown posted.
        plugin.onDetachedFromActivity()
        plugin.onDetachedFromEngine(engine)
        pump()
        started.forEach { say("started ${it.action}") }
    }
}
