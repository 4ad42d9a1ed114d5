/*
 * Gets one location fix and passes it to a named JavaScript function through the interface.
 * getLocation asks for fine and coarse location permissions. Its callback picks a provider from
 * the granted level and the enabled providers, then requests a single update. The fix, or null
 * when no permission or provider is available, goes to sendLocationResult. That method formats it
 * and calls callJSReturnFunction.
 */
package net.alrato.omnisinterface.omdevice

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle

import net.alrato.omnisinterface.OmnisInterface
import net.alrato.omnisinterface.ResourceRelay

object OMLocation {

    /**
     * Retrieves the user's current location
     *
     * @param omnisInterface Reference to the interface
     * @param returnFunction The javascript function to pass the result to
     */
    fun getLocation(omnisInterface: OmnisInterface, returnFunction: String) {
        val activity = omnisInterface.activityContext

        // The trailing lambda receives a map from permission name to grant state. A missing entry
        // compares unequal to true, so it counts as not granted.
        OMPermissions.checkAndRequestPermissions(
            1,
            activity,
            arrayOf(
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
            ),
            ResourceRelay.getString(
                activity,
                "permission_location",
                "Location information is required for this functionality"
            )
        ) { permissionResults ->
            val preferGPS = permissionResults[Manifest.permission.ACCESS_FINE_LOCATION] == true
            // Either permission is enough. Fine access prefers GPS, coarse access prefers the
            // network, and a disabled preferred provider falls back to the other one; before
            // Android 12 GPS needs fine access, so coarse access has no fallback there.
            if (preferGPS || permissionResults[Manifest.permission.ACCESS_COARSE_LOCATION] == true) {
                val locManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

                var provider: String? = null
                val preferredProvider = if (preferGPS) LocationManager.GPS_PROVIDER else LocationManager.NETWORK_PROVIDER
                val secondaryProvider = if (preferGPS) LocationManager.NETWORK_PROVIDER else LocationManager.GPS_PROVIDER

                // Example: only coarse access on Android 11 with the network provider disabled.
                // Network is preferred and not enabled, and the fallback is skipped because
                // preferGPS is false and SDK_INT is below S. So provider stays null and the result
                // is FAIL.
                if (locManager.isProviderEnabled(preferredProvider)) provider = preferredProvider
                else if ((preferGPS || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && locManager.isProviderEnabled(secondaryProvider)) provider = secondaryProvider

                if (provider != null) {
                    // With a null Looper the listener is called back on the calling thread's
                    // looper. It is used for one update only.
                    locManager.requestSingleUpdate(provider, object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            sendLocationResult(location, omnisInterface, returnFunction)
                        }

                        // These callbacks are left empty because only onLocationChanged delivers a
                        // result.
                        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {/* Unimplemented */}
                        override fun onProviderEnabled(provider: String) {/* Unimplemented */}
                        override fun onProviderDisabled(provider: String) {/* Unimplemented */}

                    }, null)
                } else sendLocationResult(null, omnisInterface, returnFunction)
            } else sendLocationResult(null, omnisInterface, returnFunction)
        }

    }

    private fun sendLocationResult(location: Location?, omnisInterface: OmnisInterface, returnFunction: String) {
        // Stays "FAIL" unless a location arrives, so the JavaScript side gets a text result on
        // every path shown here.
        var result = "FAIL"
        val coords = DoubleArray(2)

        if (location != null) {
            coords[0] = location.latitude
            coords[1] = location.longitude

            // Joins latitude and longitude with a colon. For example, latitude 51.5 and longitude
            // -0.12 give "51.5:-0.12".
            result = coords[0].toString() + ':' + coords[1]
        }

        omnisInterface.callJSReturnFunction(result, returnFunction)
    }
}
