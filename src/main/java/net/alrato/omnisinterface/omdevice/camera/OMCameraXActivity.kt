package net.alrato.omnisinterface.omdevice.camera

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Log
import android.util.Size
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.sqrt
import net.alrato.omnisinterface.R
import net.alrato.omnisinterface.omdevice.OMImages

class OMCameraXActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_ASPECT     = "aspect"
        const val EXTRA_MEGAPIXELS = "megapixels"
    }

    // Needed for a normal CameraX camera
    private lateinit var viewFinder: PreviewView
    private lateinit var cameraExecutor: ExecutorService
    private var imageCapture: ImageCapture? = null
    private var camera: Camera? = null
    private var useFrontFacingCamera = false
    private lateinit var mOutputFile: File
    private var targetAspect = 1.0
    private var targetMP = 1.0
    private var preview: Preview? = null

    @SuppressLint("RestrictedApi")
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.camerax)

        viewFinder = findViewById(R.id.viewFinder)

        setupButtons()

        // Retrieve the output path for the image
        val extras: Bundle? = intent?.extras
        // The caller must pass a File under MediaStore.EXTRA_OUTPUT, or this cast throws. The `!!`
        // on the next line throws if there are no extras at all.
        mOutputFile = extras?.get(MediaStore.EXTRA_OUTPUT) as File
        targetAspect = extras?.getDouble(EXTRA_ASPECT)!!
        targetMP = extras.getDouble(EXTRA_MEGAPIXELS)
        // getDouble returns 0.0 when the key is missing. A zero megapixel target would give a 0x0
        // resolution, so it is raised to 0.1 MP. With aspect 1.0 that gives about 316x316.
        if (targetMP == 0.0)
            targetMP = 0.1

        cameraExecutor = Executors.newSingleThreadExecutor()

        sizeViewFinder()

    }

    // This will size the view finder to keep the aspect ratio of the scanned page

    private fun sizeViewFinder() {

        val layout: ConstraintLayout = viewFinder.parent as ConstraintLayout
        // Deferred with post so the parent layout has been measured and its width and height are
        // non-zero. The camera starts only after the viewfinder has been resized, so the preview
        // binds to the final size.
        layout.post {
            val viewfinderRect: Rect = aspectFit(targetAspect, Size(layout.width, layout.height))
            val lp = viewFinder.layoutParams
            lp.width = viewfinderRect.width()
            lp.height = viewfinderRect.height()
            viewFinder.layoutParams = lp
            startCamera(useFrontFacingCamera)
        }

    }

    private fun getTargetResolution(): Size {
        // Returns the needed resolution of the ImageCapture

        // The full size image is based upon mega pixel size and document aspect
        //  a = aspect = w / h
        //  w = h * a
        //  mp = megapixel resolution in millions
        //  px = pixel count = mp * 10^6
        //  px = w * h = 10^6 * mp
        //  substitute h * a for w
        //  px = h * h * a = h^2 * a = 10^6 * mp
        //  solve for h
        //  h = sqrt((10^6 * mp) / a)
        //  w = h * a

        val px = (targetMP * 1.0E6)
        // Calculate the height
        val h = sqrt(px / targetAspect)
        // Example: 2 MP at aspect 0.75 gives px = 2,000,000, h = sqrt(2,000,000 / 0.75) ≈ 1632.99
        // and w ≈ 1224.74. After truncation the result is Size(1224, 1632).
        val w = h * targetAspect

        return Size(w.toInt(), h.toInt())
    }

    @androidx.annotation.OptIn(androidx.camera.core.ExperimentalGetImage::class)
    private fun startCamera(useFront: Boolean) {
        // Used to bind the lifecycle of cameras to the lifecycle owner "this"
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)

        cameraProviderFuture.addListener({
            // ProcessCameraProvider is the singleton that can be used to bind the lifecycle
            // of cameras to any LifecycleOwner within an application's process.
            // Here it is used to bind the lifecycle of the selected camera to "this".
            val cameraProvider = cameraProviderFuture.get()

            // There's two cameras, if both are available, show the button
            if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA) &&
                cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                // The switch button is shown only when both a front and a back camera exist.
                findViewById<FloatingActionButton>(R.id.btn_switch_camera).show()
            }

            // Preview is a use case for configuring the viewfinder.
            preview = Preview.Builder().build()

            // ImageCapture is a use case for taking a picture.
            imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MAXIMIZE_QUALITY)
                    .setFlashMode(ImageCapture.FLASH_MODE_AUTO)
                    .setTargetResolution(getTargetResolution())
                    .build()

            val cameraSelector: CameraSelector = selectCamera(useFront, cameraProvider)
            // This records the camera actually chosen, which may be a fallback. The switch button
            // then toggles from the real state rather than the requested one.
            useFrontFacingCamera = cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA

            try {
                // Unbind all use cases from the lifecycle in case the user is switching cameras.
                cameraProvider.unbindAll()

                // Bind the use-cases to this app's lifecycle.
                camera = cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
                // The surface provider is attached after binding, and only if binding did not
                // throw.
                preview?.setSurfaceProvider(viewFinder.surfaceProvider)

            } catch (exc: Exception) {
                // The camera life cycle can fail for multiple different reasons
                Log.e("OMNIS_INTERFACE", "Use case binding failed", exc)
            }

        }, ContextCompat.getMainExecutor(this))
    }

    private fun setupButtons() {
        findViewById<FloatingActionButton>(R.id.btn_take_photo).setOnClickListener { takePhoto() }
        findViewById<FloatingActionButton>(R.id.btn_switch_camera).setOnClickListener {
            // Toggle between front and back facing cameras
            startCamera(!useFrontFacingCamera)
        }

        // Button to confirm the photo taken
        findViewById<MaterialButton>(R.id.btn_preview_accept).setOnClickListener {
            // All finished finish the activity
            val results = Intent()
            // The result intent carries no data. The image has already been written to
            // mOutputFile.
            setResult(RESULT_OK, results)
            finish()
        }

        // Button to decline the photo taken
        findViewById<MaterialButton>(R.id.btn_preview_decline).setOnClickListener {
            // Declining only hides the preview and restores the capture buttons. The camera stays
            // bound, so another photo can be taken at once.
            showCapturePreview(false)
        }
    }

    /**
     * Returns the requested facing if the device has it, otherwise the other one.
     */
    private fun selectCamera(front: Boolean, cameraProvider: ProcessCameraProvider): CameraSelector {
        // If there are two cameras, and front is desired
        if (front) {
            return if (cameraProvider.hasCamera(CameraSelector.DEFAULT_FRONT_CAMERA))
                CameraSelector.DEFAULT_FRONT_CAMERA
            else
                CameraSelector.DEFAULT_BACK_CAMERA
        } else  {
            return if (cameraProvider.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA))
                CameraSelector.DEFAULT_BACK_CAMERA
            else
                CameraSelector.DEFAULT_FRONT_CAMERA
        }
    }

    private fun takePhoto() {
        // Get a stable reference of the modifiable image capture use case
        val imageCapture = imageCapture ?: return

        // Set up image capture listener, which is triggered after photo has been taken
        val outputOptions: ImageCapture.OutputFileOptions = ImageCapture.OutputFileOptions.Builder(mOutputFile).build()

        imageCapture.takePicture(outputOptions, ContextCompat.getMainExecutor(this), object : ImageCapture.OnImageSavedCallback {
            override fun onError(exc: ImageCaptureException) {
                Log.e("OMNIS_INTERFACE", "Photo capture failed: ${exc.message}", exc)
            }

            override fun onImageSaved(output: ImageCapture.OutputFileResults) {
                // The preview appears only once the file is written. On failure the error is only
                // logged and the capture buttons stay as they are.
                showCapturePreview()
            }

        })
    }

    private fun showCapturePreview(show: Boolean = true) {
        // Shows or hides the preview of the taken capture
        findViewById<FrameLayout>(R.id.capture_preview_layout).visibility =
                if (show)
                    View.VISIBLE
                else
                    View.GONE
        findViewById<FloatingActionButton>(R.id.btn_take_photo).visibility =
                if (show)
                    View.GONE
                else
                    View.VISIBLE
        findViewById<FloatingActionButton>(R.id.btn_switch_camera).visibility =
                if (show)
                    View.GONE
                else
                    View.VISIBLE
        val preview = findViewById<ImageView>(R.id.capture_preview_image)
        if (show) {
            val imageFile: File = OMImages.getPhotoFile(this, OMImages.PHOTO_FILENAME)
            if (!imageFile.exists()) {
                preview.setImageDrawable(null)
                return
            }

            // Report uri to preview
            preview.setImageURI(Uri.fromFile(imageFile))
        } else {
            preview.setImageDrawable(null)
        }

    }

    /**
     * Centres the largest rectangle of the given width/height ratio inside the bounds. Example:
     * bounds 1080x1920 at aspect 0.75 give dW = 1440 and dH = 1920, so the height becomes 1440
     * with top 240 and bottom 1680. When the ratios match, the full bounds are returned.
     */
    private fun aspectFit(aspectRatio: Double, boundingSize: Size): Rect {
        val newRect: Rect = Rect(0, 0, boundingSize.width, boundingSize.height)

        // With h fixed at 1, dW and dH compare how many aspect-sized units fit each way; the
        // smaller one limits the fit.
        val w: Double = 1 * aspectRatio
        val h = 1

        // Work out the width and the height of the view
        val dW = boundingSize.width / w
        val dH = boundingSize.height / h
        if (dH < dW) {
            val newWidth = ((boundingSize.height / h) * w).toInt()
            newRect.left = (boundingSize.width - newWidth) / 2
            newRect.right = newRect.left + newWidth
        } else if (dW < dH) {
            val newHeight = ((boundingSize.width / w) * h).toInt()
            newRect.top = (boundingSize.height - newHeight) / 2
            newRect.bottom = newRect.top + newHeight
        }
        return newRect
    }
}
