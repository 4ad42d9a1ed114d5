/*
 * Checks the page messages that use device hardware: picking and taking images, barcode scanning
 * and GPS. Each test sends a message through AppHarness and then answers the started activity's
 * result or the permission request the way the system would, through Robolectric shadows. It then
 * reads the page's answer from the last evaluated script. Images come back as base64 JPEG, and
 * returnedImage decodes them so their size can be checked. HeldCamera shadows the old Camera API
 * for the barcode test only.
 */
package net.alrato.android

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Rect
import android.hardware.Camera
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import android.util.Size

import androidx.appcompat.app.AlertDialog
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.lifecycle.ProcessCameraProvider

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO

import net.alrato.omnisinterface.omdevice.barcode.OMBarcodeError
import net.alrato.omnisinterface.omdevice.barcode.OMBarcodeScannerLegacy
import net.alrato.omnisinterface.omdevice.barcode.OMBarcodeScanningActivity
import net.alrato.omnisinterface.omdevice.camera.OMCameraXActivity

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowResolveInfo
import org.robolectric.shadows.StreamConfigurationMapBuilder

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val activity by lazy { AppHarness.start() }

    private fun send(id: String, data: Any? = null, returnFunction: String = "pageCallback") =
        AppHarness.send(activity, id, data, returnFunction)

    private fun answered(result: String, function: String = "pageCallback") =
        assertEquals("callbackFromWrapper('$result', '$function')", AppHarness.lastScript(activity))

    /**
     * MEGAPIXEL caps the returned image's pixel count, and a value of 0 leaves the size unchanged.
     * MENU 1 lets the user choose a size from a menu instead.
     */
    private fun image(megapixel: Double, menu: Int) = JSONObject().put("MEGAPIXEL", megapixel).put("JPEGLEVEL", 60).put("MENU", menu)

    /**
     * Writes a black square JPEG of size by size pixels, creating its folder first, and returns
     * the file.
     */
    private fun jpeg(file: File, size: Int) =
        file.apply { parentFile!!.mkdirs(); ImageIO.write(BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "jpg", this) }

    /** The base64 JPEG the page got back. */
    private fun returnedImage(): BufferedImage {
        // The base64 text sits between callbackFromWrapper(' and the next ', '. Any \/ in it is
        // turned back into / before decoding.
        val text = AppHarness.lastScript(activity)!!.substringAfter("callbackFromWrapper('").substringBefore("', '")
        return ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(text.replace("\\/", "/"))))
    }

    private fun startedForResult() = shadowOf(activity).nextStartedActivityForResult.intent

    private fun result(request: Intent, code: Int, data: Intent?) {
        shadowOf(activity).receiveResult(request, code, data)
        AppHarness.idle()
    }

    /**
     * Type of CameraX's current state for the default back camera, or null while no state has been
     * reported.
     */
    private fun cameraState() = ProcessCameraProvider.getInstance(activity).get()
        .getCameraInfo(CameraSelector.DEFAULT_BACK_CAMERA).cameraState.value?.type

    /**
     * Answers the last permission request with every permission denied, as a user who refuses it
     * would.
     */
    private fun refusePermission() {
        val request = shadowOf(activity).lastRequestedPermission
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        AppHarness.idle()
    }

    @Test
    fun getImageAnswersThePickedImageScaledOrFailsWhenCancelled() {
        // The photo picker's content: the test stands in for the picker's provider.
        val picked = Uri.parse("content://media/picker/0/com.android.providers.media.photopicker/media/1000")
        val source = jpeg(File(activity.cacheDir, "source.jpg"), 600)
        // Reading the picked URI returns the 600 by 600 source file.
        shadowOf(activity.contentResolver).registerInputStreamSupplier(picked) { source.inputStream() }
        send("getImage", image(0.09, 0))
        val picker = startedForResult()
        assertEquals(MediaStore.ACTION_PICK_IMAGES, picker.action)
        result(picker, Activity.RESULT_OK, Intent().setData(picked))
        // 0.09 megapixels caps the image at 90000 pixels, so the 600 by 600 source (360000 pixels)
        // is scaled to 300 by 300.
        assertEquals(300 to 300, returnedImage().let { it.width to it.height })

        send("getImage", image(0.0, 1))
        result(startedForResult(), Activity.RESULT_OK, Intent().setData(picked))
        // With MENU 1 the sizes are offered in a dialog list. Its first entry is Small at 150 by
        // 150, and clicking it returns a 150-pixel-wide image.
        val menu = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        assertEquals("Small (150x150)", menu.adapter.getItem(0).toString())
        menu.performItemClick(null, 0, 0)
        AppHarness.idle()
        assertEquals(150, returnedImage().width)

        send("getImage", image(0.0, 0))
        result(startedForResult(), Activity.RESULT_CANCELED, null)
        // A cancelled picker answers FAIL.
        answered("FAIL")
    }

    @Test
    fun takePhotoUsesTheSystemCameraOrCameraXAndAnswersTheTakenFile() {
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.CAMERA)
        send("takePhoto", image(0.0, 0).put("ASPECT", 0)) // no camera app yet
        answered("FAIL")
        // From here on, a camera app resolves ACTION_IMAGE_CAPTURE.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ShadowResolveInfo.newResolveInfo("Camera", "test.camera", "test.camera.Capture"))
        send("takePhoto", image(0.0, 0).put("ASPECT", 0))
        val chooser = startedForResult()
        // The capture intent goes out wrapped in a chooser, under EXTRA_INTENT.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.action)
        // The bridge expects the photo at photos/.Pic.jpg in filesDir. A file written there is
        // what a RESULT_OK with no data returns.
        jpeg(File(activity.filesDir, "photos/.Pic.jpg"), 400)
        result(chooser, Activity.RESULT_OK, null)
        assertEquals(400, returnedImage().width)

        send("takePhoto", image(0.0, 0).put("ASPECT", 0.75))
        val cameraX = startedForResult()
        assertEquals(OMCameraXActivity::class.java.name, cameraX.component!!.className)
        // A nonzero ASPECT switches to OMCameraXActivity and passes the value as its aspect extra.
        assertEquals(0.75, cameraX.getDoubleExtra("aspect", 0.0), 0.0)
        // This device's back camera (Robolectric's camera shadows); CameraX opens it through its camera2 implementation.
        val back = ShadowCameraCharacteristics.newCameraCharacteristics().also { shadowOf(it).apply {
            set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 640, 480))
            // Output formats by their HAL codes: BLOB (JPEG), IMPLEMENTATION_DEFINED (preview), YCbCr_420_888.
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(0x21, Size(640, 480)).addOutputSize(0x22, Size(320, 240)).addOutputSize(0x23, Size(640, 480)).build())
        } }
        shadowOf(activity.getSystemService(CameraManager::class.java)).addCamera("0", back)
        // setup takes the CameraX activity through its lifecycle, and waitFor polls until the back
        // camera reports OPEN.
        Robolectric.buildActivity(OMCameraXActivity::class.java, cameraX).setup()
        AppHarness.waitFor { cameraState() == CameraState.Type.OPEN }
        // The activity's EXTRA_OUTPUT names the file it must write, and the 300-pixel JPEG written
        // there is what the page gets back.
        jpeg(cameraX.getSerializableExtra(MediaStore.EXTRA_OUTPUT, File::class.java)!!, 300)
        result(cameraX, Activity.RESULT_OK, Intent())
        assertEquals(300, returnedImage().width)

        shadowOf(AppHarness.app).denyPermissions(Manifest.permission.CAMERA)
        send("takePhoto", image(0.0, 0).put("ASPECT", 0))
        // With CAMERA denied, takePhoto asks for the permission, and the refusal makes it answer
        // FAIL.
        refusePermission()
        answered("FAIL")
    }

    /** The device's one camera while another app holds it: opening it fails. */
    @Implements(Camera::class)
    class HeldCamera {
        companion object {
            @JvmStatic @Implementation
            fun getNumberOfCameras() = 1

            /**
             * Every call to open throws, so no Camera object is ever returned.
             */
            @JvmStatic @Implementation
            fun open(cameraId: Int): Camera = throw RuntimeException("Fail to connect to camera service")
        }
    }

    @Test
    @Config(shadows = [HeldCamera::class])
    fun getBarcodeAnswersTheScannedJsonOrTheScannersError() {
        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.CAMERA)
        send("getBarcode")
        val scan = startedForResult()
        assertEquals(OMBarcodeScanningActivity::class.java.name, scan.component!!.className)
        result(scan, Activity.RESULT_OK, Intent().putExtra("barcode", """{"TEXT":"4006381333931"}"""))
        // The scanner's JSON comes back with its quotes backslash-escaped inside the single-quoted
        // callback argument.
        answered("""{\"TEXT\":\"4006381333931\"}""")

        // This device has no camera: the scanning activity itself finishes with OMBarcodeError.NO_CAMERAS.
        send("getBarcode")
        val noCamera = startedForResult()
        // Creates the content providers under this package prefix so that the scanning activity
        // can be set up.
        AppHarness.createProviders("com.google.mlkit")
        val scanner = Robolectric.buildActivity(OMBarcodeScanningActivity::class.java, noCamera).setup().get()
        // The activity finishes during setup with result code 102, and that code is passed back to
        // MainActivity unchanged.
        assertEquals(true to 102, scanner.isFinishing to shadowOf(scanner).resultCode)
        result(noCamera, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
        answered("""{\"ERROR\":-3,\"ERRORTEXT\":\"No Cameras Detected\"}""")

        // Older devices' scanner, with the camera held by another app: the scan ends as camera unavailable.
        var legacy: Pair<List<String>?, Int>? = null
        // The legacy scanner runs on the finished activity's preview view. Because HeldCamera
        // makes opening the camera fail, the callback gets no codes and CAMERA_UNAVAILABLE.
        OMBarcodeScannerLegacy(scanner, scanner.findViewById(R.id.cameraPreview)).startScanning { codes, error -> legacy = codes to error }
        assertEquals(null to OMBarcodeError.CAMERA_UNAVAILABLE, legacy)
    }

    @Test
    fun getGpsAnswersLatLonOrFailWithoutPermissionOrProvider() {
        send("getGps", returnFunction = "refused")
        refusePermission()
        // A refused location permission answers FAIL to the message's own return function.
        answered("FAIL", "refused")

        shadowOf(AppHarness.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(activity.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        send("getGps", returnFunction = "noProvider")
        // Even with the permissions granted, having both the GPS and network providers disabled
        // answers FAIL.
        answered("FAIL", "noProvider")

        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        send("getGps")
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 51.5; longitude = -0.12 })
        AppHarness.idle()
        // With GPS enabled, a simulated fix is answered as latitude and longitude joined by a
        // colon.
        answered("51.5:-0.12")
    }
}
