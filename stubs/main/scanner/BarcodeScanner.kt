// Stand-in for the barcode scanner's settings: the result callback (results, image, width, height),
// the scan window, the detection speed, whether to return the image, and the last values reported.
package scanner

class BarcodeScanner(
    val callback: (List<Any?>, Any?, Int, Int) -> Unit,
    val scanWindow: FloatArray?,
    val detectionSpeed: DetectionSpeed,
    val returnImage: Boolean,
) {
    var lastScanned: List<String> = emptyList()
}
