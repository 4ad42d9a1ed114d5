/*
 * Builds a preference UI, one page at a time, from the SettingEntry tree that OMSettings loads.
 * onCreatePreferences picks the entries for this page and passes each exposed one to
 * addSettingEntry. A group becomes an inline category, or, when newPage is set, a nested screen
 * that is recorded in mGroups. A setting becomes an edit-text, switch, list or button preference.
 * Clicking a nested screen reaches onNavigateToScreen, which opens a new instance of this fragment
 * for that group, and every change handler reports the setting's id and group to the hosting
 * SettingsActivity.
 */
package net.alrato.android.settings

import android.os.Bundle
import android.util.TypedValue
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.view.ContextThemeWrapper
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreferenceCompat
import net.alrato.android.R
import net.alrato.omnisinterface.ResourceRelay
import ru.noties.markwon.Markwon

/**
Preference fragment built from the Group / Setting structure loaded by OMSettings
 */
class OMPrefsFragment : PreferenceFragmentCompat() {
    private var rootGroup: SettingGroup? = null

    private lateinit var contextThemeWrapper: ContextThemeWrapper

    /**
     * Groups added on this page, keyed by id, so onNavigateToScreen can map a clicked screen's key
     * back to its SettingGroup; a later group with the same id replaces the earlier one.
     */
    private val mGroups: MutableMap<String, SettingGroup> = mutableMapOf()

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Points the preference manager at the same SharedPreferences file that
        // OMSettings.loadSettingPrefs reads back.
        preferenceManager.sharedPreferencesName = OMSettings.PREFS_NAME
        val rootPrefsScreen = preferenceManager.createPreferenceScreen(requireContext())
        preferenceScreen = rootPrefsScreen

        val themeTypedValue = TypedValue()
        val preferenceThemeResID = R.attr.preferenceTheme
        // Resolves the theme's preferenceTheme attribute to a style resource so that every
        // preference created below is built in a context carrying that style.
        activity?.theme?.resolveAttribute(
            preferenceThemeResID,
            themeTypedValue,
            true
        )

        contextThemeWrapper =
            ContextThemeWrapper(activity, themeTypedValue.resourceId)

        setupActionBar()

        // A page opened through onNavigateToScreen has rootGroup set and lists only that group's
        // children (found again by its "group" argument when the page is recreated). The top-level
        // page has rootGroup null and lists every root entry.
        rootGroup = rootGroup ?: findGroup(OMSettings.rootSettingEntries, arguments?.getString("group"))
        // On the top-level page there is no "group" argument, and group ids are non-null map keys,
        // so findGroup returns null and the root entries are listed.
        val settingEntries = rootGroup?.children ?: OMSettings.rootSettingEntries
        for (entry in settingEntries) {
            if (entry.exposed) {
                addSettingEntry(entry, preferenceScreen)
            }
        }
    }

    /** The group with this id among entries or inside their groups, at any depth. */
    private fun findGroup(entries: List<SettingEntry>, id: String?): SettingGroup? =
        entries.filterIsInstance<SettingGroup>().firstNotNullOfOrNull { if (it.id == id) it else findGroup(it.children, id) }

    fun setupActionBar() {
        // The title comes from the "title" argument set by onNavigateToScreen; the top-level page
        // falls back to the relayed settings_title string, with "Settings" as its default.
        val actionBar = (activity as AppCompatActivity).supportActionBar

        if (actionBar != null) {
            actionBar.title = (
                    arguments?.getString("title")
                        ?: ResourceRelay.getString(requireContext(), "settings_title", "Settings")
                    )
        }

        actionBar?.setDisplayHomeAsUpEnabled(true)
    }

    private fun addSettingEntry(
        settingEntry: SettingEntry,
        preferenceGroup: PreferenceGroup,
        dontRecurse: Boolean = false
    ) {
        // Children of a group arrive with dontRecurse true, so a group nested inside another group
        // is neither added nor recursed into; it shows only on a page opened with its parent as
        // rootGroup.
        if (settingEntry is SettingGroup && !dontRecurse) {
            addSettingGroup(settingEntry)
        } else if (settingEntry is Setting) {
            addSetting(settingEntry, preferenceGroup)
        }
    }

    private fun addSettingGroup(group: SettingGroup) {
        mGroups[group.id] = group;

        // A newPage group becomes a nested PreferenceScreen whose click goes to
        // onNavigateToScreen; any other group lists its children inline under a category.
        val prefCategory: PreferenceGroup = if (group.newPage)
            preferenceManager.createPreferenceScreen(contextThemeWrapper)
        else
            PreferenceCategory(contextThemeWrapper)

        prefCategory.apply {
            this.key = group.id
            this.title = group.displayName
            // Not persistent, so the group's key never acts as a stored preference.
            this.isPersistent = false
            if (!group.description.isNullOrEmpty()) {
                this.summary = Markwon.markdown(requireContext(), group.description!!)
            }
        }

        // The category is attached to the screen before its children are added, because androidx
        // preference groups need a preference manager when children are added to them.
        preferenceScreen.addPreference(prefCategory)

        for (entry in group.children) {
            if (entry.exposed) {
                addSettingEntry(entry, prefCategory, true)
            }
        }
    }

    private fun addSetting(setting: Setting, group: PreferenceGroup?) {
        // Any setting with options becomes a list preference whatever its data type; otherwise the
        // when covers every DataType, so a new type needs a branch here.
        val pref = if (setting.options == null)
            when (setting.dataType) {
                Setting.DataType.STRING, Setting.DataType.INT, Setting.DataType.FLOAT ->
                    createEditTextSetting(setting)
                Setting.DataType.BOOL ->
                    createBoolSetting(setting)
                Setting.DataType.BUTTON ->
                    createButtonSetting(setting)
            }
        else
            createListSetting(setting)

        if (group != null)
            group.addPreference(pref)
        else
            preferenceScreen.addPreference(pref)
    }

    private fun createEditTextSetting(setting: Setting): OMEditTextPreference {
        val pref = OMEditTextPreference(contextThemeWrapper, setting)

        pref.setOnPreferenceChangeListener { _, _ ->
            addChangedSetting(setting)
            true
        }

        return pref
    }

    private fun createBoolSetting(setting: Setting): SwitchPreferenceCompat {
        val pref = SwitchPreferenceCompat(contextThemeWrapper).apply {
            this.isPersistent = false
            this.title = setting.displayName
            // A value that is not a Boolean, including null, shows as unchecked.
            this.isChecked = setting.value as? Boolean ?: false
            this.key = setting.id
            if (setting.description != null) {
                this.summary = Markwon.markdown(requireContext(), setting.description!!)
            }
        }

        // Switch changes are stored at once through OMSettings.setSetting, which also calls
        // saveValue; returning true lets the switch take the new state.
        pref.setOnPreferenceChangeListener { _, newValue ->
            setting.value = newValue
            OMSettings.setSetting(setting, requireContext())
            addChangedSetting(setting)
            true
        }

        return pref
    }

    private fun createListSetting(setting: Setting): OMListPreference {
        val pref = OMListPreference(contextThemeWrapper, setting)

        // The list preference reports changes through its own handler instead of a change
        // listener.
        pref.onChangeHandler = {
            addChangedSetting(setting)
        }

        return pref
    }

    private fun createButtonSetting(setting: Setting): OMPrefButton {
        val pref = OMPrefButton(contextThemeWrapper, setting)

        pref.setOnPreferenceChangeListener { _, _ ->
            addChangedSetting(setting)
            true
        }

        return pref
    }

    private fun addChangedSetting(setting: Setting) {
        (this.activity as SettingsActivity).addChangedSetting(setting.id, setting.groupID)
    }

    override fun onDisplayPreferenceDialog(preference: Preference) {
        // OMEditTextPreference opens its own dialog, created from the preference key and targeted
        // at this fragment; other preferences use the library's default dialogs.
        if (preference is OMEditTextPreference) {
            val key = preference.getKey()
            val f = OMEditTextPreference.OMEditTextPreferenceDialog.newInstance(key)
            f.setTargetFragment(this, 0)
            f.show(
                requireFragmentManager(),
                "android.support.v7.preference.PreferenceFragment.DIALOG"
            )
        } else {
            super.onDisplayPreferenceDialog(preference)
        }
    }

    override fun onNavigateToScreen(preferenceScreen: PreferenceScreen) {
        val f = OMPrefsFragment()

        //Open the group's page as a new fragment and add it to the back stack
        f.rootGroup = mGroups[preferenceScreen.key]

        val args = Bundle()
        args.putString("title", preferenceScreen.title.toString())
        args.putString("group", preferenceScreen.key)
        f.arguments = args
        // replace(id, f) swaps this fragment's own container, so Back returns to the parent page;
        // if the key is missing from mGroups, the new fragment finds the group from its "group"
        // argument instead.
        requireFragmentManager().beginTransaction().replace(id, f).addToBackStack(null).commit()
    }
}
