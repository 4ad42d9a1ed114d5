package net.alrato.android.settings

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

import net.alrato.android.R

/**
 * Hosts OMPrefsFragment and collects the IDs of changed settings and their groups, returned as the
 * activity result on leaving.
 */
class SettingsActivity : AppCompatActivity() {
	private val mChangedSettings = HashSet<String>()
	private val mChangedGroups = HashSet<String>()

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.settings)
		savedInstanceState?.getStringArray("changedSettings")?.let { mChangedSettings.addAll(it) }
		savedInstanceState?.getStringArray("changedGroups")?.let { mChangedGroups.addAll(it) }
		if (findViewById<View?>(R.id.omnis_settings_fragment_container) != null) {
			// The fragment now on top after a back-stack change updates the action bar for its own
			// screen.
			supportFragmentManager.addOnBackStackChangedListener {
				val fragments = supportFragmentManager.fragments
				val frag = fragments.last()
				(frag as? OMPrefsFragment)?.setupActionBar()
			}

			// However, if we're being restored from a previous state, then we don't need to do anything and should return or else we could end up with overlapping fragments.
			if (savedInstanceState != null) {
				// The page in the back stack is restored after the one on top and has set its title,
				// so the top page sets its own again.
				(supportFragmentManager.fragments.lastOrNull() as? OMPrefsFragment)?.setupActionBar()
				return
			}

			val fragment: Fragment = OMPrefsFragment()
			fragment.arguments = intent.extras
			supportFragmentManager.beginTransaction().add(R.id.omnis_settings_fragment_container, fragment).commit()
		}
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		return if (item.itemId == android.R.id.home) {
			// On the root screen, Up behaves like Back, so the changed-settings result is still
			// set.
			if (supportFragmentManager.backStackEntryCount == 0) {
				onBackPressed()
			} else {
				supportFragmentManager.popBackStack()
			}
			true
		} else super.onOptionsItemSelected(item)

	}

	override fun onBackPressed() {
		// The result is set only when leaving the root screen; popping a nested screen returns
		// nothing.
		if (supportFragmentManager.backStackEntryCount == 0) {
			val returnIntent = Intent()
			returnIntent.putExtra("changedSettings", mChangedSettings.toTypedArray())
			returnIntent.putExtra("changedGroups", mChangedGroups.toTypedArray())
			setResult(RESULT_OK, returnIntent)
			finish()
		}
		super.onBackPressed()
	}

	override fun onSaveInstanceState(outState: Bundle) {
		super.onSaveInstanceState(outState)
		outState.putStringArray("changedSettings", mChangedSettings.toTypedArray())
		outState.putStringArray("changedGroups", mChangedGroups.toTypedArray())
	}

	/**
	 * Sets drop duplicates, so a setting changed several times is reported once.
	 */
	fun addChangedSetting(settingID: String, groupID: String) {
		mChangedSettings.add(settingID)
		mChangedGroups.add(groupID)
	}
}
