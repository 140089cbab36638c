/*
 * Checks the scanner's per-frame filtering by handing detected codes straight to the lambda that
 * handles a frame and recording every callback in calls. frame blocks on a latch released when the
 * proxy is closed, so calls is read only after that frame is finished. It returns the raw values
 * of the single new callback, or null when there was not exactly one.
 */
package app.bluetooth

import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageProxy
import com.google.mlkit.vision.barcode.common.Barcode
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import scanner.*
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
class FrameFilterTest {
    // A copy-on-write list and a latch because the callback and the proxy's close may happen on
    // another thread.
    private val calls = CopyOnWriteArrayList<List<Any?>>()

    private fun image(w: Int, h: Int) = object : Image() {
        override fun getFormat() = 0
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = emptyArray<Plane>()
        override fun close() {}
    }

    private fun code(v: String, box: Rect? = null) = Barcode(v, box)

    // Records each callback's raw values together with the width and height passed with them; the
    // image argument is not recorded.
    private fun scanner(window: FloatArray? = null, speed: DetectionSpeed = DetectionSpeed.NORMAL, returnImage: Boolean = false) =
        BarcodeScanner({ r, _, w, h -> calls += listOf(r.map { (it as Map<*, *>)["rawValue"] }, w, h) }, window, speed, returnImage)

    /** Runs one frame; the raw values that reached the callback, or null. The proxy must be closed either way. */
    private fun frame(scanner: BarcodeScanner, vararg codes: Barcode, w: Int = 200, h: Int = 100): Any? {
        // The latch fails the test when the proxy is never closed within five seconds, whether or
        // not any codes passed.
        val done = CountDownLatch(1)
        val before = calls.size
        val proxy = object : ImageProxy(w, h) { override fun close() { done.countDown() } }
        DeviceActionLambda(scanner, proxy, image(w, h), 2)(codes.toList())
        assertTrue("proxy closed", done.await(5, TimeUnit.SECONDS))
        return calls.drop(before).singleOrNull()?.get(0)
    }

    @Test
    fun handsAFramesResultsOnWithTheImageSizeAndClosesTheProxy() {
        for (returnImage in listOf(false, true)) {
            calls.clear()
            // Under both returnImage settings, every code must pass through together with the 640
            // by 480 size.
            frame(scanner(returnImage = returnImage), code("A"), code("B", Rect(1, 1, 2, 2)), w = 640, h = 480)
            assertEquals(listOf(listOf(listOf("A", "B"), 640, 480)), calls)
        }
    }

    @Test
    fun scanWindowKeepsOnlyBoxesWhollyInside() {
        val window = scanner(floatArrayOf(0.25f, 0.25f, 0.75f, 0.75f))
        // A window of the middle half on a 200 by 100 frame spans 50 to 150 across and 25 to 75
        // down. So 60..140 by 30..70 is inside, a box starting at 40 crosses the edge, and a code
        // with no box is dropped.
        val inside = code("in", Rect(60, 30, 140, 70))
        val across = code("across", Rect(40, 30, 140, 70))
        assertEquals(listOf("in"), frame(window, inside, across, code("nobox")))
        // When the window filters out every code, there is no callback at all rather than an empty
        // list.
        assertNull(frame(window, across, code("nobox")))
        // Without a window, codes that cross the edge and codes with no box both pass.
        assertEquals(listOf("across", "nobox"), frame(scanner(), across, code("nobox")))
    }

    @Test
    fun noDuplicatesDropsRepeatsEvenAcrossAnEmptyFrame() {
        val r = scanner(speed = DetectionSpeed.NO_DUPLICATES)
        assertEquals(listOf("A", "B"), frame(r, code("A"), code("B")))
        // NO_DUPLICATES drops any value seen before, in any order, and an empty frame does not
        // reset that memory; only the new value C gets through.
        assertNull(frame(r, code("B"), code("A")))
        assertNull(frame(r))
        assertNull(frame(r, code("A"), code("B")))
        assertEquals(listOf("C"), frame(r, code("C")))
        // NORMAL speed hands on the same code every frame.
        val normal = scanner()
        repeat(2) { assertEquals(listOf("A"), frame(normal, code("A"))) }
    }
}
