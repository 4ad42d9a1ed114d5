package net.alrato.omnisinterface.webview

/**
 * Implemented by objects that wish to be informed about layout changes
 * of OMWebContainer instances.
 */

interface OMWebContainerDelegate {
    /**
     * Called with the container's new width and height after its layout size changes.
     */
    fun webContainerSizeChanged(newWidth: Int, newHeight: Int)
}
