/*
 * Drives a camera-to-barcode pipeline that subclasses complete for a particular camera API.
 * startScanning picks a camera index, which is restored from and saved to shared preferences, and
 * then hands off to the subclass's beginScanning. The subclass opens the camera and calls
 * readyPreviewSurface, which sizes and centres a TextureView in the container. Once that view's
 * surface exists, readyStream starts the stream, and the subclass passes frames to processImage
 * for ML Kit decoding. mProcessingBarcode keeps one frame in flight at a time, and startScanning
 * must run first because mCallback is lateinit.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.content.Context
import android.content.SharedPreferences
import android.graphics.SurfaceTexture
import android.util.Log
import android.view.Gravity
import android.view.TextureView
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import net.alrato.omnisinterface.R

abstract class OMBarcodeScannerBase(
    protected  val mContext: AppCompatActivity,
    protected  val mPreviewContainer: OMBarcodeFrame
) {



    protected data class PreviewSize(val width:Int, val height:Int)


    /**
     * -1 means no camera is chosen. The value is loaded from preferences at construction and
     * changed only through setCameraIndex, which also persists it.
     */
    protected var mCameraIndex = -1
        private set
    private val mScanner: BarcodeScanner
    /**
     * Subclasses skip incoming frames while this is true. It is cleared only in the completion
     * listener, so it resets after success and after failure alike.
     */
    protected var mProcessingBarcode = false
    /**
     * Set by the subclass from the display rotation. readyPreviewSurface swaps the camera's width
     * and height for layout when it is true.
     */
    protected var mNeedsWidthHeightSwap = false
    /**
     * Called with the decoded strings and NONE on success, or with null and NO_CAMERAS when no
     * camera is available, or CAMERA_UNAVAILABLE when the camera cannot be opened.
     */
    protected lateinit var mCallback:(List<String>? , Int )->Unit
    /**
     * Chosen once for each new preview view. Later code dereferences it with !!, so it must be set
     * before the surface becomes available.
     */
    protected var mBestPreviewSize: PreviewSize? = null
    protected var mPreviewView: TextureView? = null
    /**
     * Assigned when the TextureView's surface becomes available, and left unchanged afterwards.
     */
    var mPreviewSurfaceTexture: SurfaceTexture? = null

    companion object{
        private const val PREF_CAMERA_INDEX =  "CameraIndex" ;
        private const val STORED_PREFS =  "BARCODE_PREFS" ;

    }
    /**
     * Every barcode format is enabled, and any previously saved camera is restored before
     * startScanning runs.
     */
    init {

        val options =
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_ALL_FORMATS
                )
                .build()
        mScanner = BarcodeScanning.getClient(options)
        loadSavedCamera();
    }

    /**
     * The callback is stored first so that the NO_CAMERAS report can reach it. A saved index is
     * used directly, and a new one is picked only when none is stored.
     */
    fun startScanning(callback:(List<String>?, Int)->Unit){
        mCallback = callback;
        if (mCameraIndex == -1){
            // there is no saved active camera
            setCameraIndex(getNextCameraID())
            if (mCameraIndex == -1){
                // NO_CAMERAS reports that no camera was found, and scanning is not started.
                mCallback(null, OMBarcodeError.NO_CAMERAS)
                return
            }
        }
        beginScanning()
    }

    /**
     * Returns -1 when nothing has been stored yet.
     */
    private fun loadSavedCamera(){
        val prefs = mContext.getSharedPreferences(
            STORED_PREFS, Context.MODE_PRIVATE)
        mCameraIndex = prefs.getInt(PREF_CAMERA_INDEX, -1)
    }
    /**
     * apply() writes to storage in the background, but the in-memory index changes immediately.
     */
    private fun setCameraIndex(index:Int){
        mCameraIndex = index
        val prefs: SharedPreferences = mContext.getSharedPreferences(
            STORED_PREFS, Context.MODE_PRIVATE)
        val editor: SharedPreferences.Editor =prefs.edit()
        editor.putInt(PREF_CAMERA_INDEX,index)
        editor.apply()
    }

    protected abstract fun getNextCameraID():Int;
    protected abstract fun beginScanning()
    abstract fun stopScanning()
    protected abstract fun readyStream()
    protected abstract fun getBestPreviewSize(containerWidth:Int, containerHeight:Int) :PreviewSize;
    protected abstract fun streamDestroyed()
    open fun onDestroy(){}



    /**
     * A result is delivered only when a frame holds exactly one barcode. Frames with none or
     * several are dropped, and scanning continues. Null raw values are filtered out, so the list
     * can still be empty. Scanning stops before the callback runs.
     */
    protected fun processImage(mlImage: InputImage){

      mProcessingBarcode = true;
        mScanner.process(mlImage)
            .addOnSuccessListener{ barcodes ->
                if (barcodes.size == 1){
                    val barcodeStrings = barcodes.mapNotNull { barcode ->  barcode.getRawValue() }
                    stopScanning();
                    mCallback(barcodeStrings, OMBarcodeError.NONE);
                }

            }
            .addOnFailureListener{ e ->
                Log.e("OMBarcodeScanner", e.message?: "unknown error");
            }
            .addOnCompleteListener{
                mProcessingBarcode = false
            }

    }

    /**
     * The first call creates and lays out the TextureView, and streaming waits for its surface. If
     * the view already exists, the stream starts at once. The switch-camera button is rebound on
     * every call.
     */
    protected fun readyPreviewSurface(){
        mPreviewContainer.getSize { containerWidth, containerHeight ->
            if( mPreviewView == null){
                mPreviewView = TextureView(mContext);
                // The subclass reads this from the open camera, so the camera must already be open
                // here.
                mBestPreviewSize =  getBestPreviewSize(containerWidth, containerHeight);
                val bestPreviewSize: PreviewSize?=
                    if( mBestPreviewSize != null){
                        val bestSizeSwapped =
                            if(mNeedsWidthHeightSwap)
                                PreviewSize(mBestPreviewSize!!.height,mBestPreviewSize!!.width)
                            else mBestPreviewSize!!;
                        // For example, a 1080x1920 container and a 1920x1080 size with swap on
                        // give 1080x1920, which is returned unchanged.
                        getSizeScaledToFill(PreviewSize(containerWidth,containerHeight),bestSizeSwapped)
                    }else null;

                if (bestPreviewSize != null){
                    val previewParam = FrameLayout.LayoutParams(bestPreviewSize.width, bestPreviewSize.height)
                    // Centres the preview. A preview larger than the container gets negative
                    // margins, so it is cropped equally on both sides.
                    previewParam.leftMargin = (containerWidth-bestPreviewSize.width) /2
                    previewParam.topMargin = (containerHeight-bestPreviewSize.height) /2
                    previewParam.gravity = Gravity.TOP
                    mPreviewView!!.layoutParams = previewParam
                }

                mPreviewView!!.surfaceTextureListener = mSurfaceTextureListener
                // Index 0 places the preview beneath the container's other children.
                mPreviewContainer.addView(mPreviewView!!,0)

            }else{
                readyStream();
            }
            val switchBtn : FloatingActionButton? =  mContext.findViewById(R.id.btn_switch_camera);
            // Advances to the next camera, wrapping around, saves that choice, and restarts
            // scanning on it.
            switchBtn?.setOnClickListener {
                stopScanning();
                setCameraIndex(getNextCameraID())
                beginScanning();
            }

        }

    }

    /**
     * A source that already covers the frame, by less than 1.5x in each dimension, is kept.
     * Otherwise one factor scales both sides, preserving aspect ratio, and it is chosen by the
     * larger pixel shortfall. For example, frame 1080x1920 and source 720x1280 have shortfalls of
     * 360 and 640, so the height scale of 1.5 gives 1080x1920.
     */
    private fun getSizeScaledToFill(frameSize:PreviewSize, sourceSize:PreviewSize):PreviewSize{
        val scaleMargins = 1.5f;
        if (
            sourceSize.width >= frameSize.width &&
            sourceSize.width < frameSize.width * scaleMargins &&
            sourceSize.height >= frameSize.height &&
            sourceSize.height < frameSize.height * scaleMargins
        ) return sourceSize

        val scaleBasedOnWidth = frameSize.width - sourceSize.width > frameSize.height - sourceSize.height;

        val scaleFactor:Float = if(scaleBasedOnWidth)
            frameSize.width.toFloat() / sourceSize.width.toFloat()
        else
            frameSize.height.toFloat()/ sourceSize.height.toFloat()

        return  PreviewSize((sourceSize.width* scaleFactor).toInt(),(sourceSize.height * scaleFactor).toInt())

    }

    private val mSurfaceTextureListener = object:TextureView.SurfaceTextureListener{

        override fun onSurfaceTextureSizeChanged(surface:SurfaceTexture, width:Int, height:Int) {

        }

        override fun onSurfaceTextureUpdated(surface:SurfaceTexture) {

        }


        // Returning true lets the TextureView release the SurfaceTexture once this returns.
        override fun onSurfaceTextureDestroyed(surface:SurfaceTexture):Boolean {
            streamDestroyed();
            return true
        }


        override fun onSurfaceTextureAvailable(surface:SurfaceTexture, width:Int, height:Int) {
            mPreviewSurfaceTexture = surface
            // The buffer uses the camera's unswapped size, matching the preview size that
            // readyStream sets.
            surface.setDefaultBufferSize(mBestPreviewSize!!.width, mBestPreviewSize!!.height)
            readyStream()
        }
    }



}
