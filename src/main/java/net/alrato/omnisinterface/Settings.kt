/*
 * Keeps runtime options in a map in memory, seeded with false for the three SettingNames keys. The
 * preferred locale is stored separately in private shared preferences, so it lasts across runs.
 * Setting DEBUG_WEBVIEW applies it to WebView at once.
 */
package net.alrato.omnisinterface

import android.content.Context
import android.webkit.WebView

import java.util.Locale

private const val PREFS_NAME = "OM_INTERFACE_PREFS"

class Settings{
    private val currentSettings = mutableMapOf<String, Any?>()

    init {
        resetSettings()
    }

    fun resetSettings(){
        currentSettings.clear()

        currentSettings[SettingNames.USE_LOCAL_TIME] = false
        currentSettings[SettingNames.EXPECT_SCAFS] = false
        currentSettings[SettingNames.DEBUG_WEBVIEW] = false
    }

    fun setSetting(name: String, value: Any){
        currentSettings[name] = value

        when(name){
            SettingNames.DEBUG_WEBVIEW -> {
                // Only a Boolean true enables debugging; any other value, including the string
                // "true", disables it.
                WebView.setWebContentsDebuggingEnabled((value  == true))
            }
        }
    }

    fun setSettings(map: Map<String, Any>){
        map.forEach { (key, value) -> setSetting(key, value) }
    }

    fun getSetting(name: String, defaultValue: Any?): Any?{
        // Unknown keys give defaultValue; the keys seeded by resetSettings always return their
        // stored value.
        return if (currentSettings.containsKey(name)) currentSettings[name] else defaultValue
    }


    // LOCALE SPECIFIC
    fun getPreferredLocale(context: Context): String {
        val locale = loadStringPref(context, "LOCALE")
        // An unset or empty saved locale falls back to the device default, such as en_US.
        if (!locale.isNullOrEmpty()) return locale
        return Locale.getDefault().toString()
    }

    fun setPreferredLocale(context: Context, locale: String?){
        saveStringPref(context, "LOCALE", locale)
    }
    // !LOCALE SPECIFIC

    private fun saveStringPref(context: Context, name: String, value: String?) {
        val sharedPrefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // apply() writes in the background, and a null value removes the key.
        sharedPrefs.edit().putString(name, value).apply()
    }

    private fun loadStringPref(context: Context, name: String): String? {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(name, null)
    }
}
