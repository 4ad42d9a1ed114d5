package net.alrato.omnisinterface.omdevice.barcode

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import net.alrato.omnisinterface.R
import org.json.JSONObject

class OMBarcodeScanningActivity : AppCompatActivity() {

    private lateinit var mBarcodeScanner: OMBarcodeScannerBase

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.barcode)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR

        // Initialize the camera preview view
        val previewView: OMBarcodeFrame = findViewById(R.id.cameraPreview)

        // Initialize the scanner
        mBarcodeScanner = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
            // API 22 and above use OMBarcodeScanner; older devices use OMBarcodeScannerLegacy.
            OMBarcodeScanner(this,  previewView)
        else
            OMBarcodeScannerLegacy(this,  previewView)
    }

    override fun onPause() {

        // Stop the scanner
        mBarcodeScanner.stopScanning()

        super.onPause()

    }

    override fun onResume() {

        super.onResume()

        // Scanning restarts on every resume and stops in onPause, so it only runs while the
        // activity is in front. An errorCode of NONE with a non-empty list counts as success. Only
        // the first barcode is returned.
        mBarcodeScanner.startScanning { barcodes: List<String>?, errorCode: Int ->
            if (errorCode != OMBarcodeError.NONE || barcodes == null || barcodes.isEmpty()) {
                // The error code is the activity's result (OMBarcodeError.CANCELED is RESULT_CANCELED).
                setResult(errorCode)
                finish()
            }
            else {
                // Create a result intent
                val results = Intent()

                // Create a JSON object
                val barcodeObject = JSONObject().put("TEXT", barcodes[0])

                // Put the JSON into the result extras
                results.putExtra("barcode", barcodeObject.toString())

                // Set the result and finish
                setResult(RESULT_OK, results)
                finish()
            }
        }

    }

    override fun onDestroy() {

        mBarcodeScanner.onDestroy()

        super.onDestroy()
    }

}
