/*
 * Runs one of many short follow-up or cleanup steps on a single target object chosen by the kind
 * number; run() casts target to the type that kind expects, so a mismatched pair fails only when
 * the runnable runs. Most branches are a single call on the target, while the longer ones load
 * emoji font metadata and report it through the loader's callback, promote a parked request, raise
 * process-lifecycle pause and stop events, and remove registry entries in bulk. loadFontMetadata
 * reads the callback under the same loader lock that ActionRunnable's kind 0 takes to set the
 * executor.
 */
package app.dispatch

import android.graphics.Typeface
import android.os.Trace
import android.provider.FontsContract

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import camera2.CameraImpl
import camera2.InternalState
import camera2.ReopenTask

import capture.Releasable

import compat.FontFiles
import compat.TraceNames

import core.ManagerHolder
import core.PendingAction
import core.Poller
import core.RequestQueue
import core.Strings

import engine.EngineHolder
import engine.EngineLoader

import fragment.HostFragment
import fragment.ListenerHost

import futures.Completer
import futures.CompleterFuture

import handlers.PendingHandler

import holders.ValueHolder

import metadata.MetadataList

import persistence.EventStore

import processing.ClosableOutput
import processing.OutputSurface
import processing.SurfaceProcessor

import registry.RequestEntry
import registry.RequestKey
import registry.RequestRegistry

import rendering.SurfaceRenderer

import requests.RequestTracker

import runtime.OutputOwner
import runtime.RequestBatch
import runtime.ScheduledAction

import session.SessionState

import support.MetadataRepo

import surfaces.OutputMap
import surfaces.SurfaceManager

import typefaces.TypefaceFactory

import uploading.Uploader

import work.CriticalTask

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ScheduledFuture

/**
 * Kinds outside 0 to 28 fall through to the else branch.
 */
class CleanupRunnable(
    val target: Any?,
    val kind: Int,
) : Runnable {

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> loadFontMetadata(target as FontMetadataLoader)
            // Completes the pending close at most once: clearing the field after set(null) makes a
            // second run a no-op.
            1 -> {
                val session = target as SessionState
                val completer = session.closeCompleter
                if (completer != null) {
                    completer.set(null)
                    session.closeCompleter = null
                }
            }
            // Changes the running thread's priority before the task and does not restore it
            // afterwards, so the change stays on that thread.
            2 -> {
                android.os.Process.setThreadPriority(-3)
                (target as Runnable).run()
            }
            3 -> clearPending()
            4 -> (target as Poller).poll()
            // Restores the saved state once, then drops it so a later run cannot replay it.
            5 -> {
                val fragment = target as HostFragment
                fragment.savedStateController.registry.restore(fragment.savedState)
                fragment.savedState = null
            }
            // Any listener still registered here is an error: the first one is turned into an
            // exception by Strings.failOnElement and thrown; an empty list passes.
            6 -> {
                val iterator = (target as ListenerHost).listeners.iterator()
                if (iterator.hasNext()) {
                    throw Strings.failOnElement(iterator)
                }
            }
            7 -> (target as ScheduledAction).action.execute()
            // only checks that the holder carries a surface manager
            8 -> (target as ManagerHolder).manager as SurfaceManager
            9 -> (target as PendingHandler).dispatch()
            10 -> {
                (target as RequestTracker).scheduled = false
            }
            // Retries opening only while the camera is still pending open or opening after an
            // error; if the state moved on meanwhile, this retry does nothing.
            11 -> {
                val reopen = target as ReopenTask
                if (reopen.camera.state == InternalState.PENDING_OPEN ||
                    reopen.camera.state == InternalState.OPENING_WITH_ERROR
                ) {
                    reopen.camera.tryOpen(false)
                }
            }
            // Restarts only a camera that is currently opened; in any other state nothing happens.
            12 -> {
                val holder = target as ValueHolder
                if ((holder.value as CameraImpl).state == InternalState.OPENED) {
                    (holder.value as CameraImpl).restart()
                }
            }
            13 -> (target as CompleterFuture).cancel(true)
            14 -> (target as Completer).set(null)
            15 -> (target as ScheduledFuture<*>).cancel(true)
            // Runs a kind-16 CriticalTask for the uploader inside its event store's critical
            // section.
            16 -> {
                val uploader = target as Uploader
                val task = CriticalTask(uploader, 16)
                (uploader.guard as EventStore).runCriticalSection(task)
            }
            17 -> ((target as EngineHolder).loader as EngineLoader).jni.prefetchDefaultFontManager()
            18 -> (target as ClosableOutput).close()
            19 -> {
                val processor = target as SurfaceProcessor
                // The flag is set before onReleased so code reached from onReleased already sees
                // the processor as released, which is what ActionRunnable's kind 5 checks.
                processor.released = true
                processor.onReleased()
            }
            20 -> (target as PendingAction).execute()
            21 -> (target as Releasable).release()
            22 -> {
                // Invalidates every output in the map; a null map is skipped.
                val outputs = (target as SurfaceManager).outputs as OutputMap?
                if (outputs != null) {
                    for (output in outputs.values as Collection<OutputSurface>) {
                        output.invalidate()
                    }
                }
            }
            23 -> {
                val renderer = target as SurfaceRenderer
                // Mirrors kind 19 for the renderer, whose flag ActionRunnable's kind 9 checks.
                renderer.released = true
                renderer.onReleased()
            }
            24 -> {
                // Same as kind 22, for an OutputOwner's map.
                val outputs = (target as OutputOwner).outputs as OutputMap?
                if (outputs != null) {
                    for (output in outputs.values as Collection<OutputSurface>) {
                        output.invalidate()
                    }
                }
            }
            25 -> removeMatching()
            26 -> (target as CountDownLatch).countDown()
            27 -> {
                val owner = target as ProcessLifecycleOwner
                // ON_PAUSE is sent when nothing is resumed and marks pause sent. ON_STOP needs
                // nothing started and pause sent, so both can fire in one run, always pause first.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    owner.registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }
            28 -> com.onesignal.core.internal.application.impl.a_2.a(
                target as com.onesignal.common.threading.d_2?,
            )
            else -> com.onesignal.core.internal.purchases.impl.a_2.a(
                target as com.onesignal.core.internal.purchases.impl.a_2?,
            )
        }
    }

    /**
     * With no callback set, nothing is fetched; otherwise the result or failure goes to the
     * callback and cleanUp runs on both paths.
     */
    private fun loadFontMetadata(loader: FontMetadataLoader) {
        synchronized(loader.lock) {
            if (loader.callback == null) {
                return
            }
        }
        try {
            val fontInfo = loader.fetchFont()
            val resultCode = fontInfo.resultCode
            if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                synchronized(loader.lock) {}
            }
            // Any result code other than OK fails the load, with the code included in the message.
            if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                throw RuntimeException("fetchFonts result is not OK. (" + resultCode + ")")
            }
            // Each Trace.beginSection has one endSection on the success path and on every throw
            // path, so sections stay balanced when typeface creation or metadata reading fails.
            val repo = try {
                Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                Trace.beginSection(TraceNames.sectionName("TypefaceCompat.createFromFontInfo"))
                val typeface = try {
                    TypefaceFactory.impl.createFromFontInfo(loader.context, arrayOf(fontInfo), Typeface.NORMAL)
                } catch (error: Throwable) {
                    Trace.endSection()
                    throw error
                }
                Trace.endSection()
                val buffer = FontFiles.mmap(loader.context, fontInfo.uri)
                // Both the mapped font file and the typeface must exist; either missing fails the
                // load.
                if (buffer == null || typeface == null) {
                    throw RuntimeException("Unable to open file.")
                }
                val created = try {
                    Trace.beginSection("EmojiCompat.MetadataRepo.create")
                    MetadataRepo(typeface, MetadataList.read(buffer))
                } catch (error: Throwable) {
                    Trace.endSection()
                    throw error
                }
                Trace.endSection()
                created
            } catch (error: Throwable) {
                Trace.endSection()
                throw error
            }
            Trace.endSection()
            // The callback is read again under the lock and skipped if it is null by now.
            synchronized(loader.lock) {
                loader.callback?.onLoaded(repo)
            }
            loader.cleanUp()
        } catch (error: Throwable) {
            synchronized(loader.lock) {
                loader.callback?.onFailed(error)
            }
            loader.cleanUp()
        }
    }

    /**
     * Under the queue lock, clears the pending task and, if a request was parked, takes it out and
     * submits it, so no other caller holding that lock can park a request between the check and
     * the submit.
     */
    private fun clearPending() {
        val queue = target as RequestQueue
        synchronized(queue.lock) {
            queue.pendingTask = null
            val request = queue.pendingRequest
            if (request != null) {
                queue.pendingRequest = null
                queue.submit(request)
            }
        }
    }

    /**
     * Flushes the batch first, then removes the registry entry for each key still registered and
     * skips the rest. Without explicit keys it loops over a copy of the key set, so the loop is
     * unaffected if remove changes the map.
     */
    private fun removeMatching() {
        val batch = target as RequestBatch
        batch.flush()
        val registry = batch.registry as RequestRegistry
        val keys = batch.keys as HashSet<*>?
        synchronized(registry.lock) {
            // without explicit keys every registered request is removed
            for (item in keys ?: registry.requests.keys.toList()) {
                val key = item as RequestKey
                if (registry.requests.containsKey(key)) {
                    registry.remove(registry.requests[key] as RequestEntry?)
                }
            }
        }
    }
}
