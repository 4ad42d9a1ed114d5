/*
 * Keeps the settings store loaded and holds the controller that the main fragment passes in.
 * Opening settings starts the settings activity for a result. When it returns, the changed setting
 * IDs and group IDs decide which parts of the controller are rebuilt: offline mode, the local
 * database or the web view debug flag.
 */
package net.alrato.android.ui.main

import android.app.Activity
import android.app.Application
import android.content.Intent

import androidx.lifecycle.AndroidViewModel

import javax.xml.parsers.ParserConfigurationException

import net.alrato.android.OmnisController
import net.alrato.android.settings.OMSettings
import net.alrato.android.settings.SettingsActivity
import net.alrato.omnisinterface.IntentHelper
import net.alrato.omnisinterface.SettingNames

class MainViewModel @Throws(ParserConfigurationException::class)
constructor(application: Application) : AndroidViewModel(application) {

	/**
	 * Settings are loaded once per view model instance, when it is created.
	 */
	init {
		OMSettings.loadSettings(application)
	}

	/**
	 * The fragment sets this in onStart, and the result callback uses it, so it must be set before
	 * settings are opened.
	 */
	private lateinit var mOmnisController: OmnisController

	fun setOmnisController(omnisController: OmnisController) {
		mOmnisController = omnisController
	}

	/**
	 * Identifier 1; the callback reads the arrays SettingsActivity puts into its result.
	 */
	fun showSettingsScreen(activity: Activity) {
		val intent = Intent(activity, SettingsActivity::class.java)
		IntentHelper.startActivityForResult(activity, 1, intent, null)
		{ _, _, data ->
			if (data != null) {
				// reinit offline mode, local db or webview debugging when specific settings have changed
				val changedSettings = data.getStringArrayExtra("changedSettings")
				val changedGroups = data.getStringArrayExtra("changedGroups")
				val offlineGroupChanged =
					changedGroups != null && changedGroups.contains("offlinemode_settings")
				// For example, a result that lists the offline mode group or the web URL setting
				// reinitialises offline mode, while a change only to the local database name skips
				// this and reaches the next check.
				if (offlineGroupChanged || changedSettings != null && changedSettings.containsAnyOf(OMSettings.IDs.OMNIS_WEB_URL)) {
					mOmnisController.reinitOfflineMode()
				}

				if (changedSettings != null && changedSettings.contains(OMSettings.IDs.LOCAL_DB_NAME)) {
					mOmnisController.reinitLocalDB()
				}

				if (changedSettings != null && changedSettings.contains(OMSettings.IDs.DEBUG_WEBVIEW)) {
					// The stored flag is copied into the web interface's settings, with false used
					// when it is unset.
					mOmnisController.getOmnisInterface().settings.setSetting(
						SettingNames.DEBUG_WEBVIEW,
						OMSettings.getSettingBool(OMSettings.IDs.DEBUG_WEBVIEW) ?: false)
				}
			}
		}
	}
	/**
	 * This returns true when any element equals one of the given tokens, and false when no tokens
	 * are passed.
	 */
	private fun <T> Array<T>.containsAnyOf(vararg tokens: T): Boolean
		= any { it in tokens.asIterable() }
}
