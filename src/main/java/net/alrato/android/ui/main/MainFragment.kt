/*
 * Hosts the web form screen. It inflates the layout and binds a view model, and on the first start
 * it builds one controller around the web container, passes it to the view model and loads the
 * form. The keyboard listener, the resume check and the menu handlers all go through that
 * controller, so they rely on onStart having run first. Each resume checks the activity intent for
 * a notification marker and, if it is there, reloads the form with the notification's extras as
 * URL parameters. The options menu shows or hides items from stored settings and treats an unset
 * setting as true.
 */
package net.alrato.android.ui.main

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.lifecycle.ViewModelProvider

import net.alrato.android.MainActivity
import net.alrato.android.OmnisController
import net.alrato.android.R
import net.alrato.android.about.About
import net.alrato.android.about.CreditsActivity
import net.alrato.android.notifications.OmnisNotification
import net.alrato.android.settings.OMSettings
import net.alrato.omnisinterface.webview.OMWebContainer

class MainFragment : OMImmersiveFragment() {
	private lateinit var viewModel: MainViewModel
	private lateinit var mOmnisController: OmnisController

	companion object {
		fun newInstance() = MainFragment()
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.main_fragment, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The view model is scoped to this fragment, and its creation also loads the stored
		// settings.
		viewModel = ViewModelProvider(this).get(MainViewModel::class.java)

		setHasOptionsMenu(true)
		checkImmersiveMode()
		setupKeyboardDetection()
	}

	override fun onStart() {
		super.onStart()
		// The controller is built only once per fragment instance, so a later onStart, such as
		// after returning from settings, keeps it and does not reload the form.
		if (!(::mOmnisController.isInitialized)) {
			val activity = requireActivity()
			val container = requireView().findViewById<OMWebContainer>(R.id.omweb_container)
			mOmnisController = OmnisController(activity, container)
			viewModel.setOmnisController(mOmnisController)
			mOmnisController.loadForm()
		}
	}

	override fun onResume() {
		super.onResume()
		// Fetch data if notification was clicked to be displayed
		checkForNotificationIntent()
	}

	private fun setupKeyboardDetection() {
		val rootView = activity?.findViewById<View>(R.id.container) ?: return
		rootView.viewTreeObserver?.addOnGlobalLayoutListener {
			// The top view's height minus this container's height is the space the container lost;
			// for example, 2000 px minus 1300 px gives 700 px.
			val heightDiff = rootView.rootView.height - rootView.height
			val context = requireContext()
			// if more than 200 dp, it's probably a keyboard...
			if (heightDiff > dpToPx(context, 200.0f)) {
				// This runs on every layout pass while the gap stays above 200 dp, so the script
				// can be sent more than once while the keyboard is open.
				onSoftKeyboardShown()
			}
		}
	}

	private fun onSoftKeyboardShown() {
		// The page waits 300 ms before scrolling the focused element into view.
		mOmnisController.getOmnisInterface().callJS(
			"setTimeout( () => { if (document.activeElement) document.activeElement.scrollIntoView(); }, 300);"
		)
	}

	private fun dpToPx(context: Context, dpValue: Float): Float {
		val metrics = context.resources.displayMetrics
		// The value is multiplied by the screen density, so 200 dp at density 2.75 gives 550 px,
		// and the 700 px gap above counts as a keyboard.
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, metrics)
	}

	private fun checkForNotificationIntent() {
		val intent = activity?.intent
		// If the user opened one of our notifications remove the extra data from the payload
		if (intent != null && intent.hasExtra("_OMNIS_NOTIFICATION_")) {
			// The marker is removed before the reload, so a later resume with the same intent does
			// not load the form again.
			intent.removeExtra("_OMNIS_NOTIFICATION_")
			val bundle = OmnisNotification.removeExtraDataFromPayload(intent.extras!!)
			val urlParams = mutableMapOf<String, String>()

			bundle.keySet().forEach {
				// A missing or non-string value is stored as an empty string.
				urlParams[it] = bundle.getString(it) ?: ""
			}
			mOmnisController.loadForm(urlParams)
		}
	}

	override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
		inflater.inflate(R.menu.menu, menu)
	}

	override fun onPrepareOptionsMenu(menu: Menu) {
		super.onPrepareOptionsMenu(menu)
		// The checkbox mirrors the controller's current mode, and the toggle handler inverts it.
		menu.findItem(R.id.menuOnlineMode)?.isChecked = mOmnisController.getOnlineMode()

		// Elvis binds tighter than &&, so this item is visible when the setting is true or unset
		// and the app is not in online mode.
		menu.findItem(R.id.menuUpdateApp)?.isVisible =
			OMSettings.getSettingBool(OMSettings.IDs.MENU_INCLUDE_UPDATE) ?: true && !mOmnisController.getOnlineMode()

		menu.findItem(R.id.menuOnlineMode)?.isVisible = OMSettings.getSettingBool(OMSettings.IDs.MENU_INCLUDE_OFFLINE) ?: true

		val includeAbout = OMSettings.getSettingBool(OMSettings.IDs.MENU_INCLUDE_ABOUT) ?: true
		menu.findItem(R.id.menuAbout)?.isVisible = includeAbout
		// Credits are shown exactly when About is hidden.
		menu.findItem(R.id.menuCredits)?.isVisible = !includeAbout

		menu.findItem(R.id.menuSettings)?.isVisible = OMSettings.getSettingBool(OMSettings.IDs.MENU_INCLUDE_SETTINGS) ?: true
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when (item.itemId) {
			R.id.reload -> {
				mOmnisController.loadForm()
				return true
			}
			R.id.menuSettings -> {
				// This assumes the hosting activity is MainActivity, and any other host makes the
				// cast throw.
				val main = activity as MainActivity
				viewModel.showSettingsScreen(main)
				return true
			}
			R.id.menuOnlineMode -> {
				// Inverting the checked state switches to the other mode before the reload; this
				// branch and the ones after it do not return, so they also reach the superclass
				// call.
				mOmnisController.setOnlineMode(!item.isChecked)
				mOmnisController.loadForm()
			}
			R.id.menuUpdateApp -> {
				mOmnisController.updateSCAFs()
			}
			R.id.menuAbout -> {
				val intent = Intent(activity, About::class.java)
				startActivity(intent)
			}
			R.id.menuCredits -> {
				val intent = Intent(activity, CreditsActivity::class.java)
				startActivity(intent)
			}
		}
		return super.onOptionsItemSelected(item)
	}

}
