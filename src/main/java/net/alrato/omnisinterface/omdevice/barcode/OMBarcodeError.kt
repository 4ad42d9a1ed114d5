package net.alrato.omnisinterface.omdevice.barcode

object OMBarcodeError {

    const val CANCELED = 0
    const val NONE = -1
    const val UNKNOWN_ERROR = 100
    const val CAMERA_UNAVAILABLE = 101
    const val NO_CAMERAS = 102
    const val UNAUTHENTICATED = 104
    const val PLAY_SERVICES_MISSING = 105

    /**
     * NONE gives empty text. UNKNOWN_ERROR and any code not listed give "Unknown Error".
     */
    fun getErrorText(errorCode: Int): String = when (errorCode) {
        -1 -> ""
        0 -> "Canceled"
        101 -> "Camera Unavailable"
        102 -> "No Cameras Detected"
        104 -> "Permission Denied"
        105 -> "Google Play Services Missing"
        else -> "Unknown Error"
    }

    /**
     * NONE becomes 0 and CANCELED becomes -1. Codes not listed become -100.
     */
    fun getOmnisCode(errorCode: Int): Int {
        return when (errorCode) {
            -1 -> 0
            0 -> -1
            101 -> -2
            102 -> -3
            104 -> -4
            105 -> -11
            else -> -100
        }
    }
}
