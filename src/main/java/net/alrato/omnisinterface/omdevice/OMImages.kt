/*
 * Captures a photo or picks one from the gallery and returns it to a script as escaped Base64 JPEG
 * text, or "FAIL", through the OmnisInterface return function. getPhoto and getImage store the
 * return-function name and the JSON settings, request permissions, then start the system camera,
 * OMCameraXActivity or the photo picker; every launched activity's result enters
 * handleReturnedImage. That method works out four size presets, optionally lets the user pick one,
 * and processReturnedImage then decodes with subsampling, rotates by orientation, compresses and
 * encodes. The fields carry one request's state across these asynchronous steps, so each new
 * request overwrites the previous one's settings, target size and return function.
 */
package net.alrato.omnisinterface.omdevice

import android.Manifest
import android.app.Activity
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap

import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider

import java.io.ByteArrayOutputStream
import java.io.File

import kotlin.math.sqrt

import net.alrato.omnisinterface.IntentHelper
import net.alrato.omnisinterface.OMSubAPI
import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay
import net.alrato.omnisinterface.omdevice.camera.OMCameraXActivity

import org.json.JSONException
import org.json.JSONObject

class OMImages(omnisInterface: OmnisInterface) : OMSubAPI(omnisInterface) {

    /**
     * JPEG quality passed to Bitmap.compress in processPicture; replaced by the JSON key JPEGLEVEL
     * on each request.
     */
    private var mImageJpegLevel = 100
    /**
     * Megapixel cap used by getImageDimensions; a value of zero or less means no cap.
     */
    internal var mImageMegaPixels: Double = 0.0
    /**
     * True when the JSON key MENU is 1; handleReturnedImage then asks the user for a size instead
     * of using full size.
     */
    private var mImageSizeMenu = false
    private var mCurrentPhotoPath: String? = null
    /**
     * Holds the decoded bitmap from getScaledBitmap until processPicture has encoded it;
     * processReturnedImage recycles it and sets it back to null.
     */
    private var mImageBitmap: Bitmap? = null
    /**
     * Eight values from getImageDimensions: width and height pairs for small, medium, large and
     * full size, in that order.
     */
    private var mImageDimensions: IntArray? = null
    /**
     * Target size chosen from mImageDimensions; when both targetWidth and targetHeight are zero or
     * less, getScaledBitmap decodes the full image.
     */
    private var targetWidth: Int = 0
    private var targetHeight: Int = 0

    /**
     * Name of the script function that receives the result; it has to be set before any result or
     * failure is sent, because sendImageFailure and processReturnedImage dereference it with !!.
     */
    private var mReturnFuncString: String? = null
    private var mPickImageLauncher: ActivityResultLauncher<PickVisualMediaRequest>? = null
    /**
     * The same activity that registerLaunchers registers the picker launcher on and that every
     * dialog and intent is started from.
     */
    private val mContext: ComponentActivity = omnisInterface.activityContext

    init {
        // androidx only allows registerForActivityResult before the activity reaches STARTED, so
        // OMImages has to be constructed early in the activity's lifecycle or registration throws
        // IllegalStateException.
        registerLaunchers()
    }

    companion object {
        // ------------------- file provider configuration
        var FILE_PROVIDER_AUTHORITY = "net.alrato.fileprovider"
        /**
         * getPhotoFile puts captures in filesDir/FILE_PROVIDER_PATH; FileProvider.getUriForFile
         * needs a provider declared with FILE_PROVIDER_AUTHORITY whose paths cover this directory,
         * otherwise it throws IllegalArgumentException.
         */
        var FILE_PROVIDER_PATH = "photos" // subdirectory of the app's files directory
        /**
         * A single fixed name, so each capture replaces the file from the previous one.
         */
        const val PHOTO_FILENAME = ".Pic.jpg"

        // ------------------- intent identifiers
        private const val INTENT_ID_TAKE_PHOTO = 1
        /**
         * Request code that tells handleReturnedImage a result came from the picker; only
         * INTENT_ID_TAKE_PHOTO falls back to the capture file.
         */
        private const val INTENT_ID_GET_IMAGE = 2
        /**
         * Longest-edge limits in pixels for the small, medium and large presets of
         * getImageDimensions.
         */
        private const val IMAGE_MAX_EDGE_SMALL = 150
        private const val IMAGE_MAX_EDGE_MEDIUM = 512
        private const val IMAGE_MAX_EDGE_LARGE = 1024

        fun getPhotoIntent(context: Context, filteredMIMETypes: Array<String>? = null): Intent? {
            // A non-empty MIME filter with no "image/" entry yields null; a null or empty filter
            // allows the photo intent.
            if (filteredMIMETypes != null && filteredMIMETypes.isNotEmpty()) {
                if (!filteredMIMETypes.any { it.startsWith("image/") }) return null
            }

            val captureImageIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            val cameraFile = getPhotoFile(context, PHOTO_FILENAME)
            // An earlier capture is removed, so a camera that writes nothing is not answered with it.
            cameraFile.delete()
            // The content URI is built before the resolve check, so a misconfigured provider
            // throws even when no camera app exists.
            val fileUrl = FileProvider.getUriForFile(
                context,
                FILE_PROVIDER_AUTHORITY, cameraFile
            )

            return if (captureImageIntent.resolveActivity(context.packageManager) != null) {
                captureImageIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUrl)
                // The flags let the camera app write the photo through the content URI it was
                // given.
                captureImageIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
                captureImageIntent
            } else {
                // Return null if no app can handle the intent
                null
            }
        }

        /**
         * Same MIME filtering as getPhotoIntent but for "video/"; no EXTRA_OUTPUT is set, so the
         * capturing app chooses where the video is stored.
         */
        fun getVideoIntent(context: Context, filteredMIMETypes: Array<String>? = null): Intent? {
            if (filteredMIMETypes != null && filteredMIMETypes.isNotEmpty()) {
                if (!filteredMIMETypes.any { it.startsWith("video/") }) return null
            }
            val captureVideoIntent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
            // In EXTRA_VIDEO_QUALITY, 1 asks for high quality and 0 for low.
            captureVideoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1)
            return if (captureVideoIntent.resolveActivity(context.packageManager) != null) {
                captureVideoIntent
            } else {
                // Return null if no app can handle the intent
                null
            }
        }

        /**
         * A failed mkdirs is only logged; the File is still returned, and writing to it then fails
         * later.
         */
        fun getPhotoFile(context: Context, fileName: String): File {
            // Use a directory specific to your app
            val mediaStorageDir = File(context.filesDir, FILE_PROVIDER_PATH)

            // Ensure the directory exists
            if (!mediaStorageDir.exists()) {
                val success = mediaStorageDir.mkdirs()
                if (!success) {
                    Log.d("OMNIS_INTERFACE", "failed to create $FILE_PROVIDER_PATH directory")
                }
            }

            // Build the file path
            return File(mediaStorageDir.path + File.separator + fileName)
        }
    }



    fun getPhoto(data: JSONObject, returnFuncString: String?) {
        this.mReturnFuncString = returnFuncString
        this.handleJsonSettings(data)

        // ASPECT is read outside handleJsonSettings' catch, so a missing or non-numeric value
        // throws JSONException to the caller before any permission request.
        val aspectRatio = data.getDouble("ASPECT")
        val hasAspect = aspectRatio > 0.0

        OMPermissions.checkAndRequestPermissions(
            INTENT_ID_TAKE_PHOTO,
            this.mContext,
            arrayOf(Manifest.permission.CAMERA),
            ResourceRelay.getString(this.mContext, "permission_photo", "Required to capture photos")
        ) { result ->
            val isGranted = result.containsKey("ALL") && result["ALL"] == true
            // Permission counts as granted only when the result map holds "ALL" mapped to true.
            if (isGranted) {
                // A positive aspect needs the custom camera, which also receives the megapixel
                // cap; otherwise the system camera is used and the cap applies later in
                // getImageDimensions.
                if (hasAspect) {
                    takePhotoWithCustomAspect(aspectRatio, mImageMegaPixels)
                } else {
                    takePhotoWithDefaultCamera()
                }
            } else {
                sendImageFailure()
            }
        }
    }

    /**
     * Opens the system's built-in camera.
     */
    internal fun takePhotoWithDefaultCamera() {
        val takePictureIntent = getPhotoIntent(this.mContext)
        // If no camera app is available nothing is launched and the script gets "FAIL".
        if (takePictureIntent != null) {
            // The chooser lets the user pick among several camera apps; the result still returns
            // under INTENT_ID_TAKE_PHOTO.
            val chooser = Intent.createChooser(takePictureIntent, "Take Photo")
            IntentHelper.startActivityForResult(
                this.mContext,
                INTENT_ID_TAKE_PHOTO,
                chooser,
                null
            ) { id, resultCode, data ->
                this.handleReturnedImage(id, resultCode, data)
            }
        } else sendImageFailure()
    }

    /**
     * Launches the app's custom OMCameraXActivity to enforce the requested aspect ratio.
     */
    internal fun takePhotoWithCustomAspect(aspectRatio: Double, megaPixels: Double) {
        val chosenIntent = Intent(this.mContext, OMCameraXActivity::class.java)
        val photoFile = getPhotoFile(this.mContext, PHOTO_FILENAME)
        photoFile.delete() // an earlier capture is not taken for this one

        // The File object itself is passed here, not a FileProvider URI as in getPhotoIntent.
        chosenIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFile)
        chosenIntent.putExtra(OMCameraXActivity.EXTRA_ASPECT, aspectRatio)
        chosenIntent.putExtra(OMCameraXActivity.EXTRA_MEGAPIXELS, megaPixels)
        chosenIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)

        IntentHelper.startActivityForResult(
            this.mContext,
            INTENT_ID_TAKE_PHOTO,
            chosenIntent,
            null
        ) { id, resultCode, data ->
            this.handleReturnedImage(id, resultCode, data)
        }
    }

    fun getImage(data: JSONObject, returnFuncString: String?) {
        this.handleJsonSettings(data)
        this.mReturnFuncString = returnFuncString
        val permissionsList: Array<String>
        // Determine permissions needed
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ does not need any for the Photo Picker
            permissionsList = arrayOf()
        } else {
            // Below Android 13 the picker flow asks for storage read permission first.
            permissionsList = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }

        OMPermissions.checkAndRequestPermissions(
            1,
            this.mContext,
            permissionsList,
            ResourceRelay.getString(
                this.mContext,
                "permission_images_read_storage",
                "Images must be read from the device"
            )
        ) { result ->
            if (result.containsKey("ALL") && result["ALL"] == true) {
                // The selected image comes back through the callback registered in
                // registerLaunchers, not through this lambda.
                mPickImageLauncher?.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            } else {
                // When permission is refused the script gets "FAIL".
                sendImageFailure()
            }
        }
    }

    /**
     * Calling this again registers a further launcher on the same activity and replaces
     * mPickImageLauncher.
     */
    fun registerLaunchers() {
        mPickImageLauncher = mContext.registerForActivityResult(ActivityResultContracts.PickVisualMedia()) { uri: Uri? ->
            // Construct a Intent wrapper to maintain interface identical to onActivityResult
            val result = Intent()
            result.data = uri
            // The picker is reported as RESULT_OK even on cancel; the URI is then null, and
            // handleReturnedImage reaches its final branch and sends "FAIL".
            handleReturnedImage(INTENT_ID_GET_IMAGE, Activity.RESULT_OK, result)
        }
    }


    /**
     * Keys are read in order inside one try, so the first missing key stops reading and the fields
     * after it keep their values from the previous request.
     */
    private fun handleJsonSettings(dataObj: JSONObject) {
        try {
            this.mImageMegaPixels = dataObj.getDouble("MEGAPIXEL")
            this.mImageJpegLevel = dataObj.getInt("JPEGLEVEL")
            // ------------------- settings
            this.mImageSizeMenu = dataObj.getInt("MENU") == 1

        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    /**
     * handles an image taken from the album or camera
     * @param identifier -> requestCode
     * @param resultCode -> Activity.RESULT
     * @param data -> Intent data
     */
    internal fun handleReturnedImage(identifier: Int, resultCode: Int, data: Intent?) {
        // Cancel or any other non-OK result code sends "FAIL" at once.
        if (resultCode != Activity.RESULT_OK) {
            sendImageFailure()
            return
        }

        var fileURI = data?.data

        // When the camera returns no URI, the photo is looked for in the capture file that was
        // deleted before launch.
        if (identifier == INTENT_ID_TAKE_PHOTO && fileURI == null) {
            val cameraFile = getPhotoFile(this.mContext, PHOTO_FILENAME)
            if (!cameraFile.exists()) {
                // The camera wrote no photo (each capture starts without the file): the script gets "FAIL".
                sendImageFailure()
                return // Ignore Cancel button, or camera crashed
            }
            fileURI = Uri.fromFile(cameraFile)
        }

        if (fileURI != null) {
            // Dimensions are computed before the size choice, because both the dialog labels and
            // the default target read them.
            this.mImageDimensions = getImageDimensions(fileURI)
            if (this.mImageSizeMenu) {
                showImageSizeDialog(fileURI)
            } else {
                // Without the menu, the full-size pair at indices 6 and 7 is used.
                this.targetWidth = this.mImageDimensions!![6]
                this.targetHeight = this.mImageDimensions!![7]
                processReturnedImage(fileURI)
            }
        } else {
            sendImageFailure()
        }
    }

    /**
     * A bounds-only decode gives the source size; each preset caps the longer edge and scales the
     * shorter one by the aspect ratio. Example: a 4000x3000 source at 2 megapixels gives ratio
     * 1.333, caps of 1633x1224, and presets small 150x112, medium 512x384, large 1024x768 and full
     * 1633x1224.
     */
    private fun getImageDimensions(imageUri: Uri): IntArray {
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        getBitmapFromLocation(imageUri, options)

        val imageRatio = options.outWidth.toDouble() / options.outHeight
        val maxWidth: Int
        val maxHeight: Int

        // No megapixel setting leaves only the preset edge limits and the source size in force.
        if (mImageMegaPixels <= 0) {
            maxWidth = Int.MAX_VALUE
            maxHeight = Int.MAX_VALUE
        } else {
            // width x height equals megapixels x 10^6 while keeping the source ratio, so width =
            // sqrt(area x ratio) and height = sqrt(area / ratio).
            maxWidth = sqrt(mImageMegaPixels * 1000000 * imageRatio).toInt()
            maxHeight = sqrt(mImageMegaPixels * 1000000 / imageRatio).toInt()
        }

        val tempDimensions = IntArray(8)
        // For a portrait image (ratio below 1) the width side scales the edge limit instead, e.g.
        // 3000x4000 gives a small preset of 112x150.
        tempDimensions[0] = minOf(
            maxWidth,
            minOf(options.outWidth, if (imageRatio > 1) IMAGE_MAX_EDGE_SMALL else (IMAGE_MAX_EDGE_SMALL * imageRatio).toInt())
        )
        tempDimensions[1] = minOf(
            maxHeight,
            minOf(options.outHeight, if (imageRatio < 1) IMAGE_MAX_EDGE_SMALL else (IMAGE_MAX_EDGE_SMALL / imageRatio).toInt())
        )

        tempDimensions[2] = minOf(
            maxWidth,
            minOf(options.outWidth, if (imageRatio > 1) IMAGE_MAX_EDGE_MEDIUM else (IMAGE_MAX_EDGE_MEDIUM * imageRatio).toInt())
        )
        tempDimensions[3] = minOf(
            maxHeight,
            minOf(options.outHeight, if (imageRatio < 1) IMAGE_MAX_EDGE_MEDIUM else (IMAGE_MAX_EDGE_MEDIUM / imageRatio).toInt())
        )

        tempDimensions[4] = minOf(
            maxWidth,
            minOf(options.outWidth, if (imageRatio > 1) IMAGE_MAX_EDGE_LARGE else (IMAGE_MAX_EDGE_LARGE * imageRatio).toInt())
        )
        tempDimensions[5] = minOf(
            maxHeight,
            minOf(options.outHeight, if (imageRatio < 1) IMAGE_MAX_EDGE_LARGE else (IMAGE_MAX_EDGE_LARGE / imageRatio).toInt())
        )

        // Full size is the source size reduced only by the megapixel cap.
        tempDimensions[6] = minOf(maxWidth, options.outWidth)
        tempDimensions[7] = minOf(maxHeight, options.outHeight)

        return tempDimensions
    }

    /**
     * Accepts a file path String or a Uri; any other type yields null. With inJustDecodeBounds
     * set, the return is null but options receives outWidth and outHeight.
     */
    private fun getBitmapFromLocation(imageLocation: Any, options: BitmapFactory.Options): Bitmap? {
        var bitmap: Bitmap? = null
        if (imageLocation is String) {
            bitmap = BitmapFactory.decodeFile(imageLocation, options)
        } else if (imageLocation is Uri) {
            try {
                // A null stream from the resolver leaves the bitmap null.
                mContext.applicationContext.contentResolver.openInputStream(imageLocation)?.let { inputStream ->
                    bitmap = BitmapFactory.decodeStream(inputStream, null, options)
                    inputStream.close()
                }
            } catch (e: Exception) {
                // any failure yields no bitmap
                bitmap = null
            }
        }
        return bitmap
    }

    /**
     * Returns false after sending "FAIL"; on true, the encoded text has been sent only if it is
     * non-empty, and an empty encoding sends nothing at all.
     */
    private fun processReturnedImage(uri: Uri): Boolean {
        try {
            // An unsupported URI scheme throws UnsupportedOperationException here, and any decode
            // exception likewise ends in "FAIL".
            getScaledBitmapFromURI(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            sendImageFailure()
            return false
        }

        var tmpBitmap = mImageBitmap
        // A null bitmap comes from an unsupported file type, an unresolvable content path or a
        // failed decode.
        if (tmpBitmap == null) {
            sendImageFailure()
            return false
        }
        // Rotation runs after subsampling, so it works on the smaller bitmap.
        tmpBitmap = this.rotateImage(mContext, tmpBitmap, uri)
        mImageBitmap = tmpBitmap


        val encodedString = processPicture()
        // Recycling frees the pixel memory at once, and the null makes the next request start
        // without a bitmap.
        mImageBitmap?.recycle()
        mImageBitmap = null

        if (encodedString.isNotEmpty()) {
            mOmnisInterface.get()?.callJSReturnFunction(encodedString, mReturnFuncString!!)
        }
        return true
    }

    /**
     * Sends the literal "FAIL" to the same return function a successful image would use.
     */
    internal fun sendImageFailure() {
        mOmnisInterface.get()?.callJSReturnFunction("FAIL", mReturnFuncString!!)
    }

    private fun showImageSizeDialog(fileUri: Uri) {
        // setCancelable(false) keeps back presses and outside taps from closing the dialog, so a
        // size is always chosen and processing always continues.
        val builder = AlertDialog.Builder(this.mContext)
            .setCancelable(false)
            .setTitle(ResourceRelay.getString(this.mContext, "imagesettings_title", "Select Image Size"))

        // Each label shows a preset's width and height from mImageDimensions, in the same order as
        // the array pairs.
        val items = arrayOfNulls<CharSequence>(4)
        items[0] = String.format(ResourceRelay.getString(this.mContext, "imagesettings_small", "Small (%1\$dx%2\$d)"), this.mImageDimensions!![0], this.mImageDimensions!![1])
        items[1] = String.format(ResourceRelay.getString(this.mContext, "imagesettings_medium", "Medium (%1\$dx%2\$d)"), this.mImageDimensions!![2], this.mImageDimensions!![3])
        items[2] = String.format(ResourceRelay.getString(this.mContext, "imagesettings_large", "Large (%1\$dx%2\$d)"), this.mImageDimensions!![4], this.mImageDimensions!![5])
        items[3] = String.format(ResourceRelay.getString(this.mContext, "imagesettings_fullsize", "Full Size (%1\$dx%2\$d)"), this.mImageDimensions!![6], this.mImageDimensions!![7])

        // Item index maps to a pair: e.g. choosing Large (which = 2) takes indices 4 and 5.
        builder.setItems(items) { _, which ->
            this.targetWidth = this.mImageDimensions!![which * 2]
            this.targetHeight = this.mImageDimensions!![which * 2 + 1]
            processReturnedImage(fileUri)
        }
        builder.create().show()
    }

    /**
     * Helper method to determine if the image's orientation needs to be modified.
     * @param context -> app context
     * @param imageUri -> Uri of image to use for orientation comparison
     * @return returns an integer of degrees the image must be rotated
     */
    fun getImageOrientation(context: Context, imageUri: Uri): Int {
        // -1 means the orientation is unknown; rotateImage then leaves the image unrotated.
        var retVal: Int = -1

        val isFileUri = imageUri.scheme == ContentResolver.SCHEME_FILE && imageUri.path != null
        if (isFileUri) {
            try {
                val exif = ExifInterface(imageUri.path!!)
                val orientation =
                    exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                // Mirrored or transposed EXIF orientations, and any other value, map to 0 here, so
                // no rotation is applied for them.
                retVal = when (orientation) {
                    ExifInterface.ORIENTATION_ROTATE_270 -> 270
                    ExifInterface.ORIENTATION_ROTATE_180 -> 180
                    ExifInterface.ORIENTATION_ROTATE_90 -> 90
                    ExifInterface.ORIENTATION_NORMAL -> 0
                    else -> 0
                }
                return retVal
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        var cursor: Cursor? = null
        try {
            // The ORIENTATION column is queried for content URIs; a provider without it throws,
            // the exception is ignored, and -1 remains.
            cursor = context.contentResolver.query(
                imageUri,
                arrayOf(MediaStore.Images.ImageColumns.ORIENTATION),
                null, null, null
            )
            // Only a single matching row is trusted; zero or several rows keep -1.
            if (cursor?.count == 1) {
                cursor.moveToFirst()
                retVal = cursor.getInt(0)
            }
        } catch (e: Exception) {
        }
        cursor?.close()

        return retVal
    }

    /**
     * A method used to generate a rotated version of the image if necessary.
     * @param context -> app context
     * @param image -> image object of image to rotate
     * @param imageUri -> Uri of image to use for orientation comparison
     * @return returns an image of the destination bitmap
     */
    private fun rotateImage(context: Context, image: Bitmap, imageUri: Uri): Bitmap {
        // Example: orientation 90 gives rotationDegrees -90, and postRotate(90) turns the image
        // 90° clockwise; 180 and 270 work the same way.
        var rotationDegrees = 0f
        var srcImage = image

        // rotationDegrees holds the negated orientation and is negated again in postRotate. An
        // orientation of 90 becomes a 90° clockwise rotation.
        when (getImageOrientation(context, imageUri)) {
            90 -> rotationDegrees -= 90f
            180 -> rotationDegrees = rotationDegrees - 90f - 90f
            270 -> rotationDegrees = rotationDegrees - 90f - 90f - 90f
        }

        if (rotationDegrees != 0f) {
            // A mutable ARGB_8888 copy is made before rotation; the bitmap passed in is not
            // recycled here.
            srcImage = srcImage.copy(Bitmap.Config.ARGB_8888, true)
            val matrix = Matrix()
            matrix.postRotate(-rotationDegrees)
            // createBitmap with the matrix swaps width and height for 90 and 270; the true
            // argument turns on filtering while transforming.
            srcImage = Bitmap.createBitmap(srcImage, 0, 0, srcImage.width, srcImage.height, matrix, true)
        }
        return srcImage
    }

    /**
     * Method that locates the bitmap from a URI and then scales it using the setting's options.
     * @param contentURI -> Uri location to decode into bitmap
     */
    private fun getScaledBitmapFromURI(contentURI: Uri) {
        val contentType = contentURI.scheme
        var imageLocation: Any? = contentURI
        when (contentType) {
            "content" -> {
                // A null from FileHelper.getPath makes getScaledBitmap return without decoding.
                imageLocation = FileHelper.getPath(this.mContext, contentURI)
            }
            "file" -> {
                // With a null path, imageLocation stays the Uri and is decoded through the content
                // resolver.
                if (contentURI.path != null) {
                    val imgPath = contentURI.path!!
                    imageLocation = imgPath
                    val mimeType = this.getMimeType(imgPath)
                    // The type comes only from the file extension, so a JPEG named .png passes and
                    // a file without an extension is rejected.
                    val isSupportedImageType = mimeType != null &&
                            (mimeType.equals("image/jpeg", ignoreCase = true) ||
                                    mimeType.equals("image/png", ignoreCase = true))
                    if (!isSupportedImageType) {
                        this.mImageBitmap = null
                        return
                    }
                }
            }
            else -> throw UnsupportedOperationException("Unsupported content type")
        }
        this.getScaledBitmap(imageLocation)
    }

    /**
     * A URL with no recognised extension gives null.
     */
    fun getMimeType(url: String): String? {
        var type: String? = null
        val extension = MimeTypeMap.getFileExtensionFromUrl(url)
        if (extension != null) {
            val mime = MimeTypeMap.getSingleton()
            type = mime.getMimeTypeFromExtension(extension)
        }
        return type
    }

    /**
     * gets the scaled bitmap of a target location
     * @param imageLocation - input location, string or URI object
     */
    private fun getScaledBitmap(imageLocation: Any?) {
        if (imageLocation == null) return
        val factoryOptions = BitmapFactory.Options()

        // The target is zero or less only when the chosen preset size is zero or less.
        if (this.targetWidth <= 0 && this.targetHeight <= 0) {
            factoryOptions.inSampleSize = 1
            this.mImageBitmap = getBitmapFromLocation(imageLocation, factoryOptions)
        } else {
            // A bounds-only pass fills outWidth and outHeight for calculateSampleSize without
            // allocating pixels.
            factoryOptions.inJustDecodeBounds = true
            getBitmapFromLocation(imageLocation, factoryOptions)
            factoryOptions.inJustDecodeBounds = false

            val scaledSampleSize = calculateSampleSize(
                factoryOptions.outWidth, factoryOptions.outHeight,
                this.targetWidth, this.targetHeight
            )
            factoryOptions.inSampleSize = scaledSampleSize
            // Subsampling only shrinks by whole factors, so the decoded bitmap can still be larger
            // than the target.
            this.mImageBitmap = getBitmapFromLocation(imageLocation, factoryOptions)
        }
    }

    /**
     * Integer aspects: 4000x3000 to 1024x768 gives srcAspect 1.0 and dstAspect 1.0, so the height
     * branch returns 3000/768 = 3. BitmapFactory rounds a sample size down to a power of two, so
     * this decodes at 2000x1500.
     */
    private fun calculateSampleSize(
        srcWidth: Int, srcHeight: Int, dstWidth: Int, dstHeight: Int
    ): Int {
        // A zero srcHeight or dstHeight throws ArithmeticException, which processReturnedImage
        // turns into "FAIL".
        val srcAspect = (srcWidth / srcHeight).toFloat()
        val dstAspect = (dstWidth / dstHeight).toFloat()

        return if (srcAspect > dstAspect) srcWidth / dstWidth else srcHeight / dstHeight
    }

    /**
     * Returns the escaped Base64 text, or "" when there is no bitmap, compression fails or an
     * exception occurs.
     */
    private fun processPicture(): String {
        val os = ByteArrayOutputStream()
        try {
            if (this.mImageBitmap != null) {
                // Bitmap.compress takes a quality from 0 to 100; a false return skips encoding and
                // leaves "".
                if (this.mImageBitmap!!.compress(Bitmap.CompressFormat.JPEG, this.mImageJpegLevel, os)) {
                    val encoded = os.toByteArray()
                    try {
                        os.close()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // DEFAULT flags insert a '\n' line break every 76 characters of output.
                    val s = Base64.encodeToString(encoded, Base64.DEFAULT)

                    val encodedImageBuilder = StringBuilder()
                    // begin encode
                    if (s != null && s.isNotEmpty()) {
                        // escape characters for use inside a JavaScript string; newlines are dropped
                        for (c in s) {
                            // DEFAULT Base64 holds only letters, digits, '+', '/', '=' and '\n',
                            // so of these branches only '/' (escaped to \/) and '\n' (dropped)
                            // apply to its output.
                            when (c) {
                                '"', '\\' -> encodedImageBuilder.append('\\').append(c)
                                '/' -> encodedImageBuilder.append('\\').append(c)
                                '\b' -> encodedImageBuilder.append("\\b")
                                '\t' -> encodedImageBuilder.append("\\t")
                                '\n' -> {}
                                '\r' -> encodedImageBuilder.append("\\r")
                                '\'' -> encodedImageBuilder.append("\\\\\\\\\\\\\"")
                                else -> {
                                    // other control characters become \u escapes
                                    if (c.code < ' '.code) {
                                        // Prefixing "000" and keeping the last four characters
                                        // pads the hex code to four digits, e.g. 0x1 becomes 0001.
                                        val padded = "000" + Integer.toHexString(c.code)
                                        val hex = padded.substring(padded.length - 4)
                                        encodedImageBuilder.append("\\u").append(hex)
                                    } else {
                                        encodedImageBuilder.append(c)
                                    }
                                }
                            }
                        }
                    }
                    // The result is a single line with no newlines, ready to be placed inside a
                    // JavaScript string.
                    return encodedImageBuilder.toString()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return ""
    }
}
