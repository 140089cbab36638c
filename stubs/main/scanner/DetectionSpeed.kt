// Stand-in for the barcode scanner's detection speed.
package scanner

enum class DetectionSpeed { NO_DUPLICATES, NORMAL }
