/*
 * Stores enabled feature names as map keys whose values are only ever set to true. Adding a name
 * twice changes nothing, removing it drops the key, and hasFeature is true exactly while the key
 * is present. The companion constants are the names callers pass in.
 */
package net.alrato.omnisinterface

/**
 * Keeps track of the enabled feature IDs.
 */
@Suppress("unused", "unused_variable")
class Features {
    companion object {
        const val DEVICE_ID: String = "DEVICE_ID"
        const val DEVICE_SECURE: String = "DEVICE_SECURE"
        const val NATIVE_DIALOGS: String = "NATIVE_DIALOGS"
        const val PREFERRED_LOCALE: String = "PREFERRED_LOCALE"
        const val PRINT_PDF: String = "PRINT_PDF"
        const val PUSH_NOTIFICATIONS: String = "PUSH_NOTIFICATIONS"
        const val SHOW_PDF: String = "SHOW_PDF"
        const val STORED_PREFS: String = "STORED_PREFS"
    }

    private val features = mutableMapOf<String, Boolean>()

    fun addFeature(featureID: String) {
        features[featureID] = true
    }

    fun removeFeature(featureID: String) {
        features.remove(featureID)
    }

    fun getFeatures(): Set<String> {
        // This is the map's live key view, so it reflects later adds and removals. A mutableMapOf
        // keeps insertion order.
        return features.keys
    }

    fun hasFeature(featureID: String): Boolean {
        return features[featureID] == true
    }
}
