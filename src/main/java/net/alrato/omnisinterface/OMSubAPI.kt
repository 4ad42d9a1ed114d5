/*
 * Base for helper APIs that hold their OmnisInterface only through a weak reference.
 */
package net.alrato.omnisinterface

import java.lang.ref.WeakReference

abstract class OMSubAPI(omnisInterface: OmnisInterface) {
    protected val mOmnisInterface: WeakReference<OmnisInterface> = WeakReference(omnisInterface)

}
