/*
 * Runs CleanupRunnable with a target and an integer on the test thread and checks each target's
 * state or recorded calls afterwards. Every stub appends to the shared got list, so tests assert
 * on the order and count of calls. JUnit builds a new instance per test, so got starts empty each
 * time. The font tests use a real temporary file and a replaced TypefaceFactory, and also require
 * that no trace section is left open.
 */
package app.dispatch

import android.graphics.Typeface
import android.os.Bundle
import androidx.lifecycle.*
import camera2.*
import compat.FontInfo
import fragment.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.shadows.ShadowTrace
import processing.*
import registry.*
import support.MetadataRepo
import typefaces.*

@RunWith(RobolectricTestRunner::class)
class CleanupRunnableTest {
    private fun run(t: Any?, k: Int) = CleanupRunnable(t, k).run()
    private val got = ArrayList<Any>()
    // A one-byte temp file gives the fetched FontInfo a readable uri; lazy creates it once per
    // test instance.
    private val font by lazy { java.io.File.createTempFile("font", null).apply { writeBytes(byteArrayOf(1)); deleteOnExit() } }

    // code becomes the FontInfo result code; whatever the outcome, the callback must end cleared
    // and no trace section open.
    private fun loadFont(code: Int, typeface: Typeface? = Typeface.DEFAULT, onFetch: FontMetadataLoader.() -> Unit = {}) =
        object : FontMetadataLoader(RuntimeEnvironment.getApplication()) {
            override fun fetchFont() = FontInfo(android.net.Uri.fromFile(font), code).also { onFetch() }
        }.apply {
            // Replacing the global impl makes createFromFontInfo return typeface, so passing null
            // makes typeface creation yield nothing.
            TypefaceFactory.impl = object : TypefaceImpl {
                override fun createFromFontInfo(context: android.content.Context, fonts: Array<FontInfo>, style: Int) = typeface
            }
            load(object : callbacks.MetadataLoadCallback {
                override fun onLoaded(repo: MetadataRepo) { got += repo }
                override fun onFailed(error: Throwable) { got += error }
            })
            run(this, 0)
            assertNull(callback)
            assertTrue(ShadowTrace.getCurrentSections().isEmpty())
        }

    @Test
    fun loadsFontMetadataAndCleansUp() {
        loadFont(0)
        assertSame(Typeface.DEFAULT, (got.single() as MetadataRepo).typeface)
    }

    @Test
    fun fontMetadataLoadFailuresAndDroppedResults() {
        // Clearing callback during the fetch leaves the result nowhere to go, so nothing is
        // recorded.
        loadFont(0) { callback = null }
        assertTrue(got.isEmpty())
        loadFont(1)
        loadFont(0, typeface = null)
        // A nonzero result code fails with that code in the message; a null typeface fails with
        // the second message.
        assertEquals(listOf("fetchFonts result is not OK. (1)", "Unable to open file."), got.map { (it as Throwable).message })
    }

    // Records each call with the camera's state, so the expected list shows which states lead to
    // open or restart.
    private fun camera(s: InternalState) = object : CameraImpl(s) {
        override fun tryOpen(fromScheduledReopen: Boolean) { got += "open $s $fromScheduledReopen" }
        override fun restart() { got += "restart $s" }
    }

    @Test
    fun cameraCloseOnceReopenAndRestartByState() {
        val c = futures.Completer()
        val session = session.SessionState(c)
        // The second run must tolerate the already cleared closeCompleter, completing the future
        // only once.
        run(session, 1)
        run(session, 1)
        assertTrue(c.future.isDone && session.closeCompleter == null)

        // Across both runs per state, only PENDING_OPEN and OPENING_WITH_ERROR open, with false,
        // and only OPENED restarts.
        for (s in InternalState.values()) {
            run(ReopenTask(camera(s)), 11)
            run(holders.ValueHolder(camera(s)), 12)
        }
        assertEquals(listOf("open PENDING_OPEN false", "open OPENING_WITH_ERROR false", "restart OPENED"), got)
    }

    @Test
    fun processorAndRendererAreReleasedBeforeOnReleased() {
        val out = object : FrameOutput { override fun submit(request: core.FrameRequest?) {} }
        // onReleased records released, so true proves the flag is set before the hook runs.
        run(object : SurfaceProcessor(out) { override fun onReleased() { got += released } }, 19)
        run(object : rendering.SurfaceRenderer(out) { override fun onReleased() { got += released } }, 23)
        assertEquals(listOf(true, true), got)
    }

    @Test
    fun fragmentSavedStateRestoredOnceAndLeftoverListenersFail() {
        val b = Bundle()
        val f = HostFragment(SavedStateController(object : SavedStateRegistry {
            override fun restore(bundle: Bundle?) { got += bundle ?: "null" }
        }), b)
        // The second run passes null to restore, so the saved bundle is cleared after its first
        // use.
        run(f, 5)
        run(f, 5)
        assertEquals(listOf(b, "null"), got)

        val host = ListenerHost()
        run(host, 6)
        host.listeners += "leftover"
        // A listener still registered makes the run throw, with the listener named in the message.
        assertTrue(assertThrows(IllegalStateException::class.java) { run(host, 6) }.message!!.contains("leftover"))
    }

    @Test
    fun pendingRequestSubmittedOnceAndOnlyListedKeysRemoved() {
        val q = object : core.RequestQueue() { override fun submit(request: Any) { got += request } }
        q.pendingTask = "task"; q.pendingRequest = "req"
        run(q, 3)
        // The second run submits nothing more; got ends up holding req only once.
        run(q, 3)
        assertNull(q.pendingTask)

        val (k1, k2, k3) = List(3) { object : RequestKey {} }
        fun registry() = RequestRegistry().apply { requests[k1] = object : RequestEntry {}; requests[k2] = object : RequestEntry {} }
        val reg = registry()
        // flush records 2, so it runs before removal; afterwards only k1 is gone, and the absent
        // k3 is ignored.
        run(object : runtime.RequestBatch(reg, hashSetOf(k1, k3)) { override fun flush() { got += reg.requests.size } }, 25)
        assertEquals(listOf("req", 2), got)
        assertEquals(setOf(k2), reg.requests.keys)
        val all = registry()
        // A null key set removes every request.
        run(object : runtime.RequestBatch(all, null) { override fun flush() {} }, 25)
        assertTrue(all.requests.isEmpty())
    }

    @Test
    fun lifecyclePausesBeforeStopOnlyAsCountersAllow() {
        fun events(resumed: Int, started: Int, paused: Boolean): List<Lifecycle.Event> {
            val sent = ArrayList<Lifecycle.Event>()
            val owner = ProcessLifecycleOwner(object : LifecycleRegistry { override fun handleLifecycleEvent(event: Lifecycle.Event) { sent += event } })
            owner.resumedCounter = resumed; owner.startedCounter = started; owner.pauseSent = paused
            run(owner, 27)
            assertEquals(Lifecycle.Event.ON_STOP in sent, owner.stopSent)
            return sent
        }
        // Zero counters send pause then stop; a started count blocks stop; a sent pause is not
        // resent; a resumed count without a sent pause sends nothing.
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE, Lifecycle.Event.ON_STOP), events(0, 0, false))
        assertEquals(listOf(Lifecycle.Event.ON_PAUSE), events(0, 1, false))
        assertEquals(listOf(Lifecycle.Event.ON_STOP), events(1, 0, true))
        assertEquals(emptyList<Lifecycle.Event>(), events(1, 0, false))
    }
}
