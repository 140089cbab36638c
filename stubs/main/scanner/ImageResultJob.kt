// Stand-in for the barcode scanner's job launched with a frame: hands the results to the scanner's
// callback with the image's size and closes the image proxy.
package scanner

import android.media.Image
import androidx.camera.core.ImageProxy
import kotlinx.coroutines.CoroutineScope

class ImageResultJob(
    private val image: Image,
    private val barcodeScanner: BarcodeScanner,
    private val results: List<Any?>,
    private val imageProxy: ImageProxy,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        barcodeScanner.callback(results, null, image.width, image.height)
        imageProxy.close()
    }
}
