/*
 * Scans barcodes with the camera2 API. beginScanning works out the frame rotation, opens the
 * camera asynchronously and readies the preview surface. startSessionIfReady is called both from
 * the open callback and from readyStream, and it starts the capture session only once the camera,
 * texture, preview size and stream request are all present, in whichever order they arrive. Each
 * frame goes to a YUV ImageReader, is converted to NV21 and is handed to processImage with the
 * rotation. releaseCameraAndPreview closes everything and clears the stream request.
 */
package net.alrato.omnisinterface.omdevice.barcode

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.util.Log
import android.view.Surface
import androidx.appcompat.app.AppCompatActivity
import com.google.mlkit.vision.common.InputImage
import kotlin.math.max

/**
 * The camera2 scanner (API 22 and up): the same job as OMBarcodeScannerLegacy, with frames read through an ImageReader.
 */
class OMBarcodeScanner(context: AppCompatActivity, previewContainer: OMBarcodeFrame) : OMBarcodeScannerBase(context, previewContainer) {
    private val mCameraManager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    /**
     * The degrees needed to turn each frame upright; beginScanning sets it and it is passed with
     * every frame.
     */
    private var mRotation = 0
    private var mCamera: CameraDevice? = null
    private var mSession: CameraCaptureSession? = null
    private var mImageReader: ImageReader? = null
    /**
     * Set by readyStream and cleared on release, so a camera that opens after stopScanning starts
     * no session.
     */
    private var mStreamRequested = false

    /**
     * Null when the index is past the device's cameras, for example -1.
     */
    private fun cameraId(index: Int): String? = mCameraManager.cameraIdList.getOrNull(index)

    /**
     * With three cameras, index 2 wraps round to 0. -1 means the device has no camera.
     */
    override fun getNextCameraID(): Int {
        val cameraCount = mCameraManager.cameraIdList.size
        if (cameraCount == 0) {
            return -1
        }
        // Cycles through cameras, as the legacy scanner does.
        return (mCameraIndex + 1) % cameraCount
    }

    @SuppressLint("MissingPermission")
    override fun beginScanning() {
        // An index with no camera starts nothing and reports no error.
        val id = cameraId(mCameraIndex) ?: return
        val info = mCameraManager.getCameraCharacteristics(id)
        val sensorOrientation = info.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        val degrees = when (mContext.windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        // For front lenses the display rotation is added to the sensor angle instead of
        // subtracted. For example, a back sensor at 90 with the display at 270 gives (90 - 270 +
        // 360) % 360 = 180.
        mRotation = if (info.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT)
            (sensorOrientation + degrees) % 360
        else
            (sensorOrientation - degrees + 360) % 360
        // Frames turned 90 or 270 degrees from the display arrive sideways: the layout swaps width and height.
        mNeedsWidthHeightSwap = mRotation / 90 % 2 != 0
        try {
            // The open is asynchronous, and with a null handler its callbacks come on this
            // thread's looper. onOpened may come before or after the preview is ready;
            // startSessionIfReady copes with either order.
            mCameraManager.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(camera: CameraDevice) {
                    mCamera = camera
                    startSessionIfReady()
                }

                override fun onDisconnected(camera: CameraDevice) {
                    camera.close()
                    // The field is cleared only if it still holds this camera, so a newer camera
                    // opened meanwhile is kept.
                    if (mCamera == camera) mCamera = null
                }

                override fun onError(camera: CameraDevice, error: Int) {
                    Log.e("OMNIS_INTERFACE", "failed to open Camera: $error")
                    onDisconnected(camera)
                    // After an open error, the callback gets CAMERA_UNAVAILABLE and no result.
                    mCallback(null, OMBarcodeError.CAMERA_UNAVAILABLE)
                }
            }, null)
        } catch (e: Exception) {
            Log.e("OMNIS_INTERFACE", "failed to open Camera")
            e.printStackTrace()
            mCallback(null, OMBarcodeError.CAMERA_UNAVAILABLE)
            // When the open fails, the preview is never readied.
            return
        }
        // The preview is readied straight after the open request, not after it completes; the two
        // meet in startSessionIfReady.
        readyPreviewSurface()
    }

    override fun stopScanning() {
        releaseCameraAndPreview()
        // Unlike onDestroy, stopping also takes the preview view out of its container.
        mPreviewContainer.removeView(mPreviewView)
        mPreviewView = null
    }

    override fun readyStream() {
        mStreamRequested = true
        startSessionIfReady()
    }

    private fun startSessionIfReady() {
        val camera = mCamera ?: return
        val texture = mPreviewSurfaceTexture ?: return
        val size = mBestPreviewSize ?: return
        if (!mStreamRequested) return
        val previewSurface = Surface(texture)
        mImageReader?.close()
        // A new reader is made for each session at the preview size. maxImages 2 lets one frame be
        // held while the next arrives, and acquireLatestImage drops any older ones.
        val reader = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
        reader.setOnImageAvailableListener({ r ->
            val image = r.acquireLatestImage() ?: return@setOnImageAvailableListener
            // Only one frame is analysed at a time; frames arriving meanwhile are dropped.
            if (!mProcessingBarcode) {
                // The frame is converted before close, since its plane buffers can't be read once
                // the image is closed.
                val nv21 = toNV21(image)
                image.close()
                // Width and height are the unrotated frame size; mRotation tells the detector how
                // to turn the frame.
                processImage(InputImage.fromByteArray(nv21, size.width, size.height, mRotation, ImageFormat.NV21))
            } else {
                image.close()
            }
        }, null)
        mImageReader = reader
        @Suppress("DEPRECATION")
        camera.createCaptureSession(listOf(previewSurface, reader.surface), object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) {
                mSession = session
                val request = camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                    addTarget(previewSurface)
                    addTarget(reader.surface)
                    set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                }
                // With no capture callback, frames keep flowing until the session is closed.
                session.setRepeatingRequest(request.build(), null, null)
            }

            override fun onConfigureFailed(session: CameraCaptureSession) {
                // The failure is only logged: no session starts and no error reaches the callback.
                Log.e("OMNIS_INTERFACE", "Camera capture session failed")
            }
        }, null)
    }

    override fun getBestPreviewSize(containerWidth: Int, containerHeight: Int): PreviewSize {
        // Uses the camera at mCameraIndex, so that index must name a camera when this runs.
        val map = mCameraManager.getCameraCharacteristics(cameraId(mCameraIndex)!!)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        // The same rule as the legacy scanner: the largest size whose long side fits the container's long side.
        val biggest = map.getOutputSizes(SurfaceTexture::class.java).maxByOrNull { size ->
            val longSide = max(size.width, size.height)
            // Oversized sizes score 0, so any size that fits beats them. For example, a 1080 by
            // 1920 container offered 1920x1080, 1280x720 and 3840x2160 picks 1920x1080.
            if (longSide > max(containerWidth, containerHeight)) 0 else longSide
        }
        return PreviewSize(biggest!!.width, biggest.height)
    }

    override fun streamDestroyed() {
        // Only the session is closed. The camera stays open and the stream request stays set, so
        // the next readyStream can start a new session.
        mSession?.close()
        mSession = null
    }

    override fun onDestroy() {
        releaseCameraAndPreview()
    }

    private fun releaseCameraAndPreview() {
        // Cleared first, so a camera callback arriving later can't start a session.
        mStreamRequested = false
        mSession?.close()
        mSession = null
        mCamera?.close()
        mCamera = null
        mImageReader?.close()
        mImageReader = null
    }

    /**
     * Copies a YUV_420_888 frame into NV21: the Y plane, then V and U interleaved.
     */
    private fun toNV21(image: Image): ByteArray {
        val width = image.width
        val height = image.height
        // NV21 uses 12 bits per pixel: width*height luma bytes plus half as many chroma bytes. For
        // example, 640x480 gives 307200 + 153600 = 460800.
        val out = ByteArray(width * height * 3 / 2)
        val y = image.planes[0]
        var pos = 0
        for (row in 0 until height) {
            for (col in 0 until width) {
                // Each pixel is read through the row and pixel strides, since a row in the buffer
                // may be padded beyond the width.
                out[pos++] = y.buffer.get(row * y.rowStride + col * y.pixelStride)
            }
        }
        val u = image.planes[1]
        val v = image.planes[2]
        // Chroma is sampled at half resolution both ways, so each 2x2 block of pixels has one V
        // and one U byte, stored V first as NV21 requires.
        for (row in 0 until height / 2) {
            for (col in 0 until width / 2) {
                out[pos++] = v.buffer.get(row * v.rowStride + col * v.pixelStride)
                out[pos++] = u.buffer.get(row * u.rowStride + col * u.pixelStride)
            }
        }
        return out
    }
}
