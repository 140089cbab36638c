/*
 * Drives ActionRunnable directly on the test thread. Each of its four arguments is built from a
 * small anonymous stub, and the test checks the side effects those stubs record. The private
 * helpers wrap lambdas into the interfaces the runnable calls, so each test only states what a
 * dependency should do or record. PendingResult outcomes are read back as ok, failed or pending
 * through state. The last integer changes with each scenario, together with the argument types.
 * Robolectric supplies the application context for the emoji font case.
 */
package app.dispatch

import capture.*
import core.*
import futures.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import persistence.EventStore
import processing.*
import rendering.SurfaceRenderer
import scheduling.*
import services.*
import tasks.PendingResult
import transport.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class ActionRunnableTest {
    private val event = object : TransportEvent {}
    // Constructs and runs synchronously, so every assertion after a call sees its effects without
    // waiting.
    private fun run(a: Any?, t: Any?, c: Any?, k: Int) = ActionRunnable(a, t, c, k).run()
    private fun reg(f: (String?) -> Any?) = object : BackendRegistry { override fun get(name: String?) = f(name) }
    private fun store(f: (Any) -> Unit) = object : EventStore { override fun runCriticalSection(task: Any) = f(task) }
    private fun out(f: () -> Unit = {}) = object : FrameOutput { override fun submit(request: FrameRequest?) = f() }
    private fun result(ok: Boolean) = PendingResult().apply { if (ok) succeed() else fail(null) }
    // Tells failed from pending by registering whenDone and checking whether it ran at once,
    // relying on whenDone calling back immediately for an already settled result; a pending result
    // leaves d false.
    private fun state(p: PendingResult) = if (p.isSuccessful()) "ok" else { var d = false; p.whenDone { d = true }; if (d) "failed" else "pending" }
    // Runs with a first result settled to first, then reports the state of a fresh result passed
    // third; e.g. both(true, result(false)) gives failed.
    private fun both(first: Boolean, second: Any?) = state(PendingResult().also { run(result(first), second, it, 12) })

    @Test
    fun schedulesTheDecoratedEventInTheStoresCriticalSection() {
        val decorated = object : TransportEvent {}
        // Decorates only non-null events, so a stored DeferredTask holding decorated proves the
        // event went through this backend.
        val backend = object : decorators.DecoratingBackend { override fun decorate(event: TransportEvent?) = decorated.takeIf { event != null } }
        val stored = ArrayList<Any>()
        // The backend is found only under the name cct; a list holding one null means the callback
        // reported success exactly once.
        assertEquals(listOf(null), schedule(EventScheduler(reg { n -> backend.takeIf { n == "cct" } }, store { stored += it }), "cct"))
        assertSame(decorated, (stored.single() as DeferredTask).event)
    }

    // Collects every error handed to onSchedule, so the list's size shows how often the callback
    // ran.
    private fun schedule(scheduler: EventScheduler, backend: String) = ArrayList<Exception?>().also { told ->
        ActionRunnable(scheduler, EventContext(backend), object : events.ScheduleCallback {
            override fun onSchedule(error: Exception?) { told += error }
        }, event).run()
    }

    @Test
    fun transportDropsUnregisteredOrFailingEventsWithoutThrowing() {
        // Any store call fails the test, so missing and throwing backends must both be dropped
        // before the store is reached.
        val s = store { fail("stored") }
        // A plain event in the callback position must not throw when the backend is missing.
        run(EventScheduler(reg { null }, s), EventContext("x"), event, 4)
        val failure = IllegalStateException()
        assertEquals("Transport backend 'x' is not registered", schedule(EventScheduler(reg { null }, s), "x").single()?.message)
        // The registry's own exception reaches the callback as the same instance, unwrapped.
        assertSame(failure, schedule(EventScheduler(reg { throw failure }, s), "x").single())
    }

    @Test
    fun serviceStopSettlesOnlyWhenBothSucceeded() {
        // The third result is ok only when both succeed; a failed second result, or a failed first
        // with an unchecked second argument, fails it.
        assertEquals(listOf("ok", "failed", "failed"), listOf(both(true, result(true)), both(true, result(false)), both(false, "unchecked")))
        val shutdown = PendingResult()
        lateinit var service: ManagedService
        // lateinit lets the delegate read service.active inside shutdown, proving the service is
        // inactive before shutdown is requested.
        service = ManagedService(object : ServiceDelegate {
            override fun shutdown() = shutdown.also { assertFalse(service.active) }
        })
        val second = PendingResult()
        run(service, result(true), second, 11)
        // Until the shutdown result settles, the second result stays pending even though the first
        // already succeeded.
        assertEquals("pending", state(second))
        shutdown.succeed()
        assertEquals("ok", state(second))
    }

    @Test
    fun broadcastCompletesEvenWhenTheHandlerThrows() {
        val done = completion.CompletionSource()
        val handler = object : support.IntentHandler { override fun handle(intent: android.content.Intent?) = throw IllegalStateException() }
        // The handler's exception propagates out of run, yet done must already be completed
        // normally.
        assertThrows(IllegalStateException::class.java) { run(handler, null, done, 13) }
        assertTrue(done.isDone && !done.isCompletedExceptionally)
    }

    @Test
    fun captureForwardingObserverAndListenerRemoval() {
        val got = ArrayList<Any?>()
        val fwd = ResultForwarder(object : ResultDelegate {
            override fun onResult(result: CaptureData) { got += result }
            override fun onResults(results: List<*>?) { got += results }
        })
        val data = object : CaptureData {}
        // A non-null capture goes to onResult; with null, the list goes to onResults instead.
        run(data, fwd, listOf(1), 2)
        run(null, fwd, listOf(1), 2)
        assertEquals(listOf(data, listOf(1)), got)

        fun cam(id: String, tag: String, error: Exception? = null) = object : CameraEntry {
            override fun cameraId() = id
            override fun stateData() = object : StateData {
                override fun removeObserver(observer: androidx.lifecycle.Observer?) { got += tag; error?.let { throw it } }
            }
        }
        got.clear()
        // Only the first entry whose id equals the third argument has its observer removed, so b
        // is recorded but not c.
        run(arrayListOf(cam("0", "a"), cam("1", "b"), cam("1", "c")), null, "1", 3)
        // An IllegalArgumentException from removeObserver is swallowed, while the
        // IllegalStateException below propagates.
        run(arrayListOf(cam("2", "d", IllegalArgumentException())), null, "2", 3)
        assertEquals(listOf("b", "d"), got)
        assertThrows(IllegalStateException::class.java) { run(arrayListOf(cam("2", "e", IllegalStateException())), null, "2", 3) }

        val (f, g) = List(2) { CompleterFuture() }
        // f is listed twice; running with f removes one copy and keeps the order of the rest.
        val monitor = requests.RequestMonitor().apply { listeners += listOf(g, f, f) }
        run(monitor, null, f, 99)
        assertEquals(listOf(g, f), monitor.listeners)
    }

    private fun part(processor: Boolean, out: FrameOutput, rel: Boolean = false): Any =
        if (processor) object : SurfaceProcessor(out) { override fun onReleased() {} }.apply { released = rel }
        else object : SurfaceRenderer(out) { override fun onReleased() {} }.apply { released = rel }

    @Test
    fun processorAndRendererSubmitAndRunByState() {
        val boom = RuntimeException()
        for (p in listOf(true, false)) {
            val (ok, bad) = List(2) { Completer() }
            // Processors and renderers take different integers for the same step, chosen from p.
            run(part(p, out()), null, ok, if (p) 6 else 8)
            run(part(p, out { throw boom }), null, bad, if (p) 6 else 8)
            assertTrue(ok.future.isDone && !ok.future.isCompletedExceptionally)
            // A throwing output fails the completer, and get wraps the original exception in
            // ExecutionException.
            assertSame(boom, assertThrows(ExecutionException::class.java) { bad.future.get() }.cause)
            for (rel in listOf(true, false)) {
                val ran = ArrayList<Boolean>()
                // Exactly one Runnable runs: the second argument when released, the third
                // otherwise.
                run(part(p, out(), rel), Runnable { ran += true }, Runnable { ran += false }, if (p) 5 else 9)
                assertEquals(listOf(rel), ran)
            }
        }
    }

    @Test
    fun emojiProviderWithoutFontConfigFailsAndShutsTheExecutorDown() {
        // With no font config available the load cannot start, so onFailed must fire exactly once.
        FontConfigFactory.config = null
        var failed = 0
        val cb = object : callbacks.MetadataLoadCallback {
            override fun onLoaded(repo: support.MetadataRepo) = fail()
            override fun onFailed(error: Throwable) { failed++ }
        }
        val executor = Executors.newFixedThreadPool(1) as ThreadPoolExecutor
        run(EmojiFontLoader(RuntimeEnvironment.getApplication()), cb, executor, 0)
        assertTrue(failed == 1 && executor.isShutdown)
    }
}
