/*
 * Implements the scanner on the android.hardware.Camera API. It cycles through camera IDs and sets
 * display orientation from screen rotation. It picks the largest supported preview size that fits
 * the container and configures preview size and focus. NV21 preview frames go to processImage
 * through onPreviewFrame. Any held camera is released before each open and when scanning stops.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.graphics.ImageFormat
import android.hardware.Camera
import android.util.Log
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.common.InputImage
import kotlin.math.max

class OMBarcodeScannerLegacy(context: AppCompatActivity,previewContainer: OMBarcodeFrame): OMBarcodeScannerBase(context,previewContainer), Camera.PreviewCallback {
    /**
     * Rotation in degrees, passed with every frame so that ML Kit reads it upright.
     */
    private var mRotation = 0;
    private var mCamera: Camera? = null

    override fun getNextCameraID(): Int {
        val cameraCount = Camera.getNumberOfCameras()
        if (cameraCount == 0){
            return -1;
        }
        // With two cameras the sequence is -1→0, 0→1, 1→0.
        return (mCameraIndex+1) % cameraCount;
    }

    override fun beginScanning() {

        if (!safeCameraOpen(mCameraIndex)) {
            // Held by another app or failing: the scan ends as camera unavailable.
            mCallback(null, OMBarcodeError.CAMERA_UNAVAILABLE)
            return
        }
        // This must run before readyPreviewSurface, because it sets mNeedsWidthHeightSwap, which
        // the layout reads.
        mRotation = setCameraDisplayOrientation(mCameraIndex, mCamera!!)
        mCamera?.setPreviewCallback(this)
        readyPreviewSurface()

    }

    override fun stopScanning() {

        releaseCameraAndPreview();
        mPreviewContainer.removeView(mPreviewView)
        // With the view cleared, the next readyPreviewSurface builds a fresh view rather than
        // restarting the stream on the old one.
        mPreviewView = null

    }
    override fun readyStream(){
        // Focus preference order is continuous picture, then continuous video, then auto. If none
        // is supported, the device default stays.
        val parameters: Camera.Parameters? = mCamera?.parameters
        var focusModes: List<String>? = parameters?.getSupportedFocusModes()
        if (parameters != null){
            parameters.setPreviewSize(
                mBestPreviewSize!!.width,mBestPreviewSize!!.height
            )
        }
        if (focusModes != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE in focusModes) {
            // set the focus mode
            parameters?.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }else  if (focusModes != null && Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO in focusModes) {
            // set the focus mode
            parameters?.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }else  if (focusModes != null && Camera.Parameters.FOCUS_MODE_AUTO in focusModes) {
            // set the focus mode
            parameters?.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera?.parameters = parameters

        mCamera?.startPreview()
        mCamera?.setPreviewTexture(mPreviewSurfaceTexture)
    }

    override fun getBestPreviewSize(containerWidth: Int, containerHeight: Int): PreviewSize {
        // Sizes whose long side exceeds the container's long side score 0. For a 1080x1920
        // container, 3840x2160 scores 0 and 1920x1080 scores 1920, so 1920x1080 wins. If nothing
        // fits, every size scores 0 and the first listed is returned.
        val sizes: List<Camera.Size> = mCamera?.parameters!!.supportedPreviewSizes
        val biggest:  Camera.Size? = sizes.maxByOrNull {  size ->
            val longSide = max(size.width , size.height )
            if(longSide > max(containerWidth,containerHeight)) 0 else longSide
        };
        return  PreviewSize(biggest!!.width, biggest.height)
    }

    /**
     * A back camera with orientation 90 at ROTATION_0 gives 90, so swap is on. A front camera with
     * orientation 270 gives (270+0)%360=270, which the mirror step turns into 90.
     */
    private fun setCameraDisplayOrientation(
        cameraId: Int,
        camera: Camera
    ): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val rotation = mContext.windowManager.defaultDisplay
            .rotation
        var degrees = 0
        when (rotation) {
            Surface.ROTATION_0 -> degrees = 0
            Surface.ROTATION_90 -> degrees = 90
            Surface.ROTATION_180 -> degrees = 180
            Surface.ROTATION_270 -> degrees = 270
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360 // compensate the mirror
        } else {  // back-facing
            result = (info.orientation - degrees + 360) % 360
        }
        // Frames turned 90 or 270 degrees from the display arrive sideways, so the layout swaps
        // width and height.
        this.mNeedsWidthHeightSwap = result / 90 % 2 != 0
        camera.setDisplayOrientation(result)
        return result
    }

    /**
     * Returns false when open throws or returns null. The error is logged, not rethrown.
     */
    private fun safeCameraOpen(id: Int): Boolean {
        var qOpened = false
        try {
            releaseCameraAndPreview()
            mCamera = Camera.open(id)
            qOpened = mCamera != null
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE", "failed to open Camera")
            e.printStackTrace()
        }
        return qOpened
    }

    private fun releaseCameraAndPreview() {
        if (mCamera != null) {
            // The callback is cleared before release so that no frame arrives for a released
            // camera.
            mCamera!!.setPreviewCallback(null)
            mCamera!!.stopPreview()
            mCamera!!.release()
            mCamera = null
        }
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        // Frames arriving while another is still being decoded are dropped. The frame dimensions
        // assume that readyStream applied mBestPreviewSize as the preview size.
        if (data != null && ! mProcessingBarcode){
            mProcessingBarcode = true;
            val mlImage =
                InputImage.fromByteArray(data, mBestPreviewSize!!.width, mBestPreviewSize!!.height,mRotation,ImageFormat.NV21)
            processImage(mlImage);
        }
    }

    /**
     * Only the preview stops here, and the camera stays open until stopScanning or the next open.
     */
    override fun streamDestroyed() {
        mCamera?.stopPreview();
    }


}
