// Stand-in for the barcode scanner's detection speed (obfuscated name kept).
package I5

enum class c_2 { NO_DUPLICATES, NORMAL }
