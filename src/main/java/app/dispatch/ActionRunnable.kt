/*
 * Packs many unrelated small jobs into one Runnable type with three untyped slots (action, target,
 * callback) and a kind number; run() casts the slots to the types that kind expects and calls the
 * matching handler. A wrong pairing of kind and slot values is not caught when the object is
 * built; it fails only when run() executes, at the cast. Some handlers chain further instances:
 * stopping a service attaches a kind-12 instance to the shutdown result, and a failed Bluetooth
 * connect posts a kind-17 instance to the UI thread. The secondary constructors fix the kind for
 * event scheduling, processor submissions and renderer submissions.
 */
package app.dispatch

import android.content.Intent
import android.hardware.camera2.CameraCaptureSession
import android.util.Log
import android.view.Surface
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.Observer

import app.bluetooth.DeviceConnection
import app.bluetooth.MinttBluetoothPlugin
import bluetooth.ConnectedNotifier
import bluetooth.ErrorNotifier

import callbacks.MetadataLoadCallback

import camera2.RequestListener

import capture.CameraEntry
import capture.DeferredTask
import capture.ResultForwarder

import io.flutter.plugin.common.MethodChannel

import completion.CompletionSource

import core.CaptureData
import core.FontConfigFactory
import core.FrameRequest

import decorators.DecoratingBackend

import events.ScheduleCallback

import fragment.AnimationEffect
import fragment.SpecialEffectsOperation

import futures.Completer
import futures.CompleterFuture

import persistence.EventStore

import processing.OutputSurface
import processing.SurfaceProcessor

import rendering.SurfaceRenderer

import requests.RequestMonitor

import runtime.ResultCallbackTask

import scheduling.EventScheduler

import services.ManagedService

import support.IntentHandler

import surfaces.SurfaceManager

import tasks.PendingResult

import transport.EventContext
import transport.TransportEvent

import wrappers.SessionCallbackWrapper

import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ThreadPoolExecutor

import org.apache.tika.metadata.Metadata
import org.apache.tika.parser.external.ExternalParser

class ActionRunnable(
    val action: Any?,
    val target: Any?,
    val callback: Any?,
    val kind: Int,
) : Runnable {

    // Told the outcome of a kind-4 schedule: null once stored, else the exception.
    private var scheduleCallback: ScheduleCallback? = null

    /**
     * Kind-4 form: the three slots already hold the scheduler, context and event, so the schedule
     * callback gets its own field, which only scheduleEvent reads; the primary constructor leaves
     * it null, and then no outcome is reported.
     */
    constructor(
        scheduler: EventScheduler,
        eventContext: EventContext,
        scheduleCallback: ScheduleCallback,
        event: TransportEvent,
    ) : this(scheduler, eventContext, event, 4) {
        this.scheduleCallback = scheduleCallback
    }

    /**
     * Kind-6 form: submitToProcessor sends the request to the processor's output and settles the
     * completer.
     */
    constructor(processor: SurfaceProcessor, request: FrameRequest, completer: Completer) :
        this(processor, request, completer, 6)

    /**
     * Kind-8 form, the renderer counterpart of kind 6.
     */
    constructor(renderer: SurfaceRenderer, request: FrameRequest, completer: Completer) :
        this(renderer, request, completer, 8)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        // Each branch casts to its handler's parameter types; a non-null cast such as callback as
        // Completer throws if the slot holds null, so callers must fill those slots, and any kind
        // outside 0 to 17 falls through to listener removal.
        when (kind) {
            0 -> registerEmojiProvider(
                action as EmojiFontLoader,
                target as MetadataLoadCallback,
                callback as ThreadPoolExecutor,
            )
            1 -> finishTransitionPending(
                action as ViewGroup,
                target as View?,
                callback as AnimationEffect,
            )
            2 -> forwardResult(
                action as CaptureData?,
                target as ResultForwarder,
                callback,
            )
            3 -> removeCameraObserver(
                action as ArrayList<*>,
                target as Observer?,
                callback as String?,
            )
            4 -> scheduleEvent(
                action as EventScheduler,
                target as EventContext,
                callback as TransportEvent?,
            )
            5 -> runByProcessorState(
                action as SurfaceProcessor,
                target,
                callback,
            )
            6 -> submitToProcessor(
                action as SurfaceProcessor,
                target as FrameRequest?,
                callback as Completer,
            )
            7 -> (action as SurfaceManager).attach(
                target as OutputSurface?,
                callback as Map.Entry<*, *>?,
            )
            8 -> submitToRenderer(
                action as SurfaceRenderer,
                target as FrameRequest?,
                callback as Completer,
            )
            9 -> runByRendererState(
                action as SurfaceRenderer,
                target,
                callback,
            )
            10 -> com.onesignal.core.internal.application.impl.a_2.b(
                action as com.onesignal.core.internal.application.impl.a_2?,
                target as Runnable?,
                callback as com.onesignal.core.internal.application.impl.a_2?,
            )
            11 -> stopService(
                action as ManagedService,
                target as PendingResult?,
                callback as PendingResult?,
            )
            12 -> completeWhenBothSucceeded(
                action as PendingResult,
                target,
                callback as PendingResult,
            )
            13 -> deliverBroadcast(
                action as IntentHandler,
                target as Intent?,
                callback as CompletionSource,
            )
            14 -> runParseInternal(
                action as ExternalParser?,
                target as InputStream?,
                callback as Metadata?,
            )
            15 -> dispatchSurfacePreparedExecution(
                action as SessionCallbackWrapper,
                target as CameraCaptureSession?,
                callback as Surface?,
            )
            16 -> connectAsyncWorker(
                action as MinttBluetoothPlugin,
                target as String?,
                callback as MethodChannel.Result?,
            )
            17 -> reportConnectionError(
                action as MinttBluetoothPlugin,
                target as Exception,
                callback as MethodChannel.Result,
            )
            else -> removeFinishedListener(
                action as RequestMonitor,
                target as RequestListener?,
                callback as CompleterFuture?,
            )
        }
    }

    /**
     * Hands the executor to the config's loader under the loader's lock, then starts the load with
     * a wrapper holding both the load callback and the executor. Any Throwable while building the
     * config, casting its loader or starting the load goes to onFailed, and the executor is shut
     * down so it takes no new work; a device with no font provider takes this path.
     */
    private fun registerEmojiProvider(
        loader: EmojiFontLoader,
        loadCallback: MetadataLoadCallback,
        executor: ThreadPoolExecutor,
    ) {
        try {
            val config = FontConfigFactory.create(loader.context)
                ?: throw RuntimeException("EmojiCompat font provider not available on this device.")
            // The loader must be a FontMetadataLoader; any other type throws here and is reported
            // like any other failure.
            val metadataLoader = config.loader as FontMetadataLoader
            // The same lock CleanupRunnable's loadFontMetadata holds around the loader's callback.
            synchronized(metadataLoader.lock) {
                metadataLoader.executor = executor
            }
            config.loader.load(ExecutorShutdownCallback(loadCallback, executor))
        } catch (error: Throwable) {
            loadCallback.onFailed(error)
            executor.shutdown()
        }
    }

    private fun finishTransitionPending(container: ViewGroup, view: View?, effect: AnimationEffect) {
        container.endViewTransition(view)
        (effect.animationInfo.operation as SpecialEffectsOperation).completeEffect(effect)
    }

    /**
     * A non-null single result wins: the results list goes to onResults only when result is null,
     * and that list may itself be null.
     */
    private fun forwardResult(result: CaptureData?, forwarder: ResultForwarder, results: Any?) {
        if (result != null) {
            forwarder.delegate.onResult(result)
        } else {
            forwarder.delegate.onResults(results as List<*>?)
        }
    }

    /**
     * Removes the observer from the state data of the first camera whose id equals cameraId; no
     * match, or a match without state data, does nothing. A non-CameraEntry element throws
     * ClassCastException, which the catch does not cover.
     */
    private fun removeCameraObserver(cameras: ArrayList<*>, observer: Observer?, cameraId: String?) {
        try {
            var match: CameraEntry? = null
            for (camera in cameras) {
                if ((camera as CameraEntry).cameraId() == cameraId) {
                    match = camera
                    break
                }
            }
            match?.stateData()?.removeObserver(observer)
        } catch (exception: IllegalArgumentException) {
            // ignored
        }
    }

    /**
     * An unregistered backend name logs a warning and the event is dropped. Exceptions from
     * lookup, decoration or the critical section are logged and not rethrown; the schedule
     * callback is told each outcome.
     */
    private fun scheduleEvent(scheduler: EventScheduler, eventContext: EventContext, event: TransportEvent?) {
        val backendName = eventContext.backendName
        val logger = EventScheduler.logger
        try {
            val backend = scheduler.backendRegistry.get(backendName)
            if (backend == null) {
                val message = "Transport backend '" + backendName + "' is not registered"
                logger.warning(message)
                scheduleCallback?.onSchedule(IllegalArgumentException(message))
            } else {
                // The registered backend must be a DecoratingBackend; the decorated event, not the
                // one passed in, is what gets stored.
                val decorated = (backend as DecoratingBackend).decorate(event)
                // onSchedule(null) is reached only when the critical section returns without
                // throwing; otherwise the catch reports the exception.
                val task = DeferredTask(scheduler, eventContext, decorated, 1)
                (scheduler.guard as EventStore).runCriticalSection(task)
                scheduleCallback?.onSchedule(null)
            }
        } catch (exception: Exception) {
            logger.warning("Error scheduling event " + exception.message)
            scheduleCallback?.onSchedule(exception)
        }
    }

    /**
     * Runs exactly one of the two slot values: the first if the processor is already released,
     * else the second; only the chosen one has to be a Runnable.
     */
    private fun runByProcessorState(processor: SurfaceProcessor, whenReleased: Any?, otherwise: Any?) {
        if (processor.released) (whenReleased as Runnable).run() else (otherwise as Runnable).run()
    }

    /**
     * The completer gets null after a successful submit, or the RuntimeException from submit, so a
     * waiter learns the outcome either way; other Throwables escape run() and leave it unset.
     */
    private fun submitToProcessor(processor: SurfaceProcessor, request: FrameRequest?, completer: Completer) {
        try {
            processor.output.submit(request)
            completer.set(null)
        } catch (error: RuntimeException) {
            completer.setException(error)
        }
    }

    /**
     * Same contract as submitToProcessor, against the renderer's output.
     */
    private fun submitToRenderer(renderer: SurfaceRenderer, request: FrameRequest?, completer: Completer) {
        try {
            renderer.output.submit(request)
            completer.set(null)
        } catch (error: RuntimeException) {
            completer.setException(error)
        }
    }

    /**
     * Same choice as runByProcessorState, keyed on the renderer's released flag.
     */
    private fun runByRendererState(renderer: SurfaceRenderer, whenReleased: Any?, otherwise: Any?) {
        if (renderer.released) (whenReleased as Runnable).run() else (otherwise as Runnable).run()
    }

    /**
     * Marks the service inactive before asking its delegate to shut down, then attaches a kind-12
     * instance ordered (first, shutdown result, second): second succeeds only if first and the
     * shutdown both succeeded. Both passed results must be non-null by then, since kind 12 casts
     * them to non-null types.
     */
    private fun stopService(service: ManagedService, first: PendingResult?, second: PendingResult?) {
        service.active = false
        val shutdownResult = service.delegate.shutdown()
        shutdownResult.whenDone(ActionRunnable(first, shutdownResult, second, 12))
    }

    /**
     * Example: first succeeded and second failed gives result.fail(null); if first failed, second
     * is never checked.
     */
    private fun completeWhenBothSucceeded(first: PendingResult, second: Any?, result: PendingResult) {
        if (first.isSuccessful() && (second as PendingResult).isSuccessful()) {
            result.succeed()
        } else {
            result.fail(null)
        }
    }

    /**
     * Completion sits in finally, so whoever waits on it is released even when the handler throws;
     * the exception still leaves run().
     */
    private fun deliverBroadcast(handler: IntentHandler, intent: Intent?, completion: CompletionSource) {
        try {
            handler.handle(intent)
        } finally {
            completion.complete(null)
        }
    }

    private fun runParseInternal(parser: ExternalParser?, stream: InputStream?, metadata: Metadata?) {
        ExternalParser.c(parser, stream, metadata)
    }

    private fun dispatchSurfacePreparedExecution(
        wrapper: SessionCallbackWrapper,
        session: CameraCaptureSession?,
        surface: Surface?,
    ) {
        // Forwards session and surface unchanged to the wrapped callback, on whichever thread runs
        // this runnable.
        wrapper.wrapped.onSurfacePrepared(session, surface)
    }

    /**
     * Performs a blocking RFCOMM connect and posts each outcome to the activity's UI thread: no
     * device (also when the adapter is null) gets a kind-2 ResultCallbackTask, success a
     * ConnectedNotifier, an IOException an ErrorNotifier, any other exception a kind-17 instance.
     * With a null activity nothing is posted and the result is never answered.
     */
    private fun connectAsyncWorker(plugin: MinttBluetoothPlugin, address: String?, result: MethodChannel.Result?) {
        try {
            val device = plugin.bluetoothAdapter?.getRemoteDevice(address)
            if (device == null) {
                plugin.activity?.runOnUiThread(ResultCallbackTask(result, 2))
            } else {
                // Discovery is cancelled first because an ongoing scan slows down the connection
                // attempt.
                plugin.bluetoothAdapter?.cancelDiscovery()
                val socket = device.createRfcommSocketToServiceRecord(MinttBluetoothPlugin.SPP_UUID)
                try {
                    socket.connect()
                } catch (exception: IOException) {
                    // A socket that failed to connect is closed before the failure is reported.
                    try { socket.close() } catch (_: IOException) {}
                    throw exception
                }
                // Ids are assigned only after connect succeeds, counting up from the plugin's
                // count: a count of 0 yields id 1 and leaves the count at 1.
                val connectionId = plugin.connectionCount + 1
                plugin.connectionCount = connectionId
                val connection = DeviceConnection(plugin, socket)
                synchronized(plugin.connections) { plugin.connections.put(connectionId, connection) }
                plugin.activity?.runOnUiThread(ConnectedNotifier(plugin, connectionId, connection, device, result))
            }
        } catch (exception: IOException) {
            // This branch precedes the Exception branch so I/O failures get the ErrorNotifier;
            // getRemoteDevice's IllegalArgumentException for a malformed address lands in the
            // second branch.
            plugin.activity?.runOnUiThread(ErrorNotifier(plugin, exception, result, 1))
        } catch (exception: Exception) {
            plugin.activity?.runOnUiThread(ActionRunnable(plugin, exception, result, 17))
        }
    }

    /**
     * Logs the failure and answers the channel call with code connection_error and the exception
     * message as details; connectAsyncWorker posts it to the UI thread.
     */
    private fun reportConnectionError(plugin: MinttBluetoothPlugin, error: Exception, result: MethodChannel.Result) {
        plugin.log("Connection error: " + error.message)
        result.error("connection_error", "Erreur lors de la connexion", error.message)
    }

    /**
     * Only the future is removed from the listener list, the listener appears only in the log;
     * remove drops the first equal element and leaves the list unchanged when the future is
     * absent.
     */
    @Suppress("UNCHECKED_CAST")
    private fun removeFinishedListener(monitor: RequestMonitor, listener: RequestListener?, future: CompleterFuture?) {
        Log.d("RequestMonitor", "RequestListener " + listener + " done " + monitor)
        (monitor.listeners as MutableList<Any?>).remove(future)
    }
}
