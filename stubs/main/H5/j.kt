// Stand-in for the barcode scanner's job launched with a frame (obfuscated name kept): hands the
// results to the scanner's callback with the image's size and closes the image proxy.
package H5

import C.u0_2
import android.media.Image
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope

class j(
    private val image: Image,
    private val rule: m_2,
    private val results: List<Any?>,
    private val imageProxy: u0_2,
    continuation: Continuation<*>?,
) : (CoroutineScope, Continuation<Unit>) -> Any? {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        rule.c(results, null, image.width, image.height)
        imageProxy.close()
        return Unit
    }
}
