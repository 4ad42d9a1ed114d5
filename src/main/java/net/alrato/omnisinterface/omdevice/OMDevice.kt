/*
 * Exposes an OMImages image handler built from the given interface.
 */
package net.alrato.omnisinterface.omdevice

import net.alrato.omnisinterface.OmnisInterface

class OMDevice(omnisInterface: OmnisInterface) {
    val imageHandler = OMImages(omnisInterface)
}
