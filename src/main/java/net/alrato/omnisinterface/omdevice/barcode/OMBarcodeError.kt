/*
 * Defines barcode scan error codes and maps each one to display text and to a separate numeric
 * code for Omnis. Codes not listed fall to a generic value in both maps.
 */
package net.alrato.omnisinterface.omdevice.barcode

object OMBarcodeError {

    const val CANCELED = 0
    /**
     * NONE means no error and maps to empty text and code 0. CANCELED is 0 here but maps to -1.
     */
    const val NONE = -1
    const val UNKNOWN_ERROR = 100
    const val CAMERA_UNAVAILABLE = 101
    const val NO_CAMERAS = 102
    const val UNAUTHENTICATED = 104
    const val PLAY_SERVICES_MISSING = 105

    fun getErrorText(errorCode: Int): String = when (errorCode) {
        NONE -> ""
        CANCELED -> "Canceled"
        CAMERA_UNAVAILABLE -> "Camera Unavailable"
        NO_CAMERAS -> "No Cameras Detected"
        UNAUTHENTICATED -> "Permission Denied"
        PLAY_SERVICES_MISSING -> "Google Play Services Missing"
        else -> "Unknown Error"
    }

    /**
     * Example: NO_CAMERAS (102) gives -3. UNKNOWN_ERROR (100) is not listed, so it gets -100 like
     * any other unlisted code.
     */
    fun getOmnisCode(errorCode: Int): Int {
        return when (errorCode) {
            NONE -> 0
            CANCELED -> -1
            CAMERA_UNAVAILABLE -> -2
            NO_CAMERAS -> -3
            UNAUTHENTICATED -> -4
            PLAY_SERVICES_MISSING -> -11
            else -> -100
        }
    }
}
