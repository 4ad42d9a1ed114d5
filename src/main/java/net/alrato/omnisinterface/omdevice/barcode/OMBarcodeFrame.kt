/*
 * Holds the barcode camera preview. getSize passes on the laid-out size through doOnLayout, which
 * calls back once rather than on every later layout.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

import androidx.core.view.doOnLayout

/**
 * The container of the barcode camera preview.
 */
class OMBarcodeFrame @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    /**
     * Calls back with the frame's width and height once it has been laid out (at once if it already has).
     */
    fun getSize(callback: (width: Int, height: Int) -> Unit) {
        doOnLayout { callback(it.width, it.height) }
    }
}
