package app.drills.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.fragment.app.Fragment
import app.data.DataLoader
import app.data.RecordManager
import app.data.adapter.FragmentNavigator
import app.form.template.AdapterItemInfo
import app.form.template.BaseListFragment
import app.form.template.FormActionListener
import app.form.template.FormFieldAdapter
import app.form.template.FormItem
import com.footballsessions.squirtsoccer.android.R
import com.google.firebase.analytics.FirebaseAnalytics
import com.qualelia.footballsession.model.AgeGroup
import com.qualelia.footballsession.model.AgeLevel
import com.qualelia.footballsession.model.Phase
import com.qualelia.footballsession.model.PrimaryTheme
import com.qualelia.footballsession.view.MainActivity

/**
 * Builds a four-field filter form for age group, ability level, theme and method of practice from
 * the shared RecordManager.filter. Each pick is written back into that filter, and the forward
 * button opens a DrillListFragment with the drills DataLoader.filterDrills returns.
 */
open class PracticeFilterFragment: BaseListFragment<FormItem>(), FormActionListener {
    /**
     * The adapter is built on this same list, and it is null until onViewCreated runs.
     */
    var formItems: MutableList<FormItem>? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        (activity as MainActivity).setTitle(getString(R.string.practice_filter_title))
        // The forward button's tint and enabled state follow form validity through setLoading.
        fab.setImageResource(R.drawable.ic_arrow_forward)

        // Each item's value is seeded from the current filter, so returning to this screen shows
        // earlier picks. Items after the first name, through parentKey, the field they depend on.
        // Age-group options are the distinct, sorted age groups of the programme's age levels, so
        // programme must be non-null here or the !! throws.
        formItems = listOf(

                FormItem(1, getString(R.string.select_an_age_group),
                        getString(R.string.age_group), isRequired = false,
                        value = RecordManager.filter.ageLevel?.ageGroup_?.title ?: "",
                        options = RecordManager.filter.programme!!.ageLevels_.mapNotNull { ageLevel ->
                            ageLevel.ageGroup_
                        }.distinct()
                                .sorted()),

                FormItem(1, getString(R.string.select_an_age_level),
                        getString(R.string.session_ability_level),
                        isRequired = false,
                        parentKey = getString(R.string.age_group),
                        value = RecordManager.filter.ageLevel?.title ?: "",
                        options = RecordManager.filter.ageGroup?.let {
                            // With no age group chosen yet, the level options stay null until
                            // onFieldChanged fills them.
                            DataLoader.findAgeLevels(it, RecordManager.filter.programme!!)
                        },
                        isDependent = true),

                FormItem(1, getString(R.string.select_a_theme),
                        getString(R.string.practice_filter_theme),
                        isRequired = false,
                        parentKey = getString(R.string.session_ability_level),
                        value = when {
                            // Theme shows "All" once an age level is set but no theme is, and
                            // shows empty before any age level is set.
                            RecordManager.filter.theme?.title != null -> RecordManager.filter.theme!!.title
                            RecordManager.filter.ageLevel != null -> "All"
                            else -> ""
                        },
                        options = DataLoader.getThemesFor(RecordManager.filter.ageLevel,
                                RecordManager.filter.programme, pickAll = true),
                        isDependent = true),

                FormItem(1, getString(R.string.select_phase),
                        getString(R.string.method_of_practice),
                        isRequired = false,
                        parentKey = getString(R.string.session_ability_level),
                        value = when {
                            // Same rule as the theme field: a set phase shows its title, a set age
                            // level alone shows "All", otherwise empty.
                            RecordManager.filter.phase?.title != null -> RecordManager.filter.phase!!.title
                            RecordManager.filter.ageLevel != null -> "All"
                            else -> ""
                        },
                        options = DataLoader.getPhasesFor(RecordManager.filter,
                                pickAll = true),
                        isDependent = true)
        )
                .toMutableList()

        this.activity?.let { context ->

            this.setItemAdapter(context,
                    FormFieldAdapter(context, this.formItems!!, this, true),
                    false,
                    false)
            // A zero pool limit for view type 0 stops recycled row views from being reused, so
            // each row is bound fresh.
            vRecycler.recycledViewPool.setMaxRecycledViews(0,
                    0)

            fab.setOnClickListener {
                this.activity?.let { act ->
                    val bundle = RecordManager.filter.onCreateAnalyticsBundle()
                    Log.d("ANALYTIC-byClick", "filter_practice")
                    FirebaseAnalytics.getInstance(act).logEvent("filter_practice", bundle)
                }

                // Drills are filtered at click time, so they reflect the filter as last changed in
                // onFieldChanged.
                FragmentNavigator.showFragment(this.activity as MainActivity, DrillListFragment().apply {
                    drills = DataLoader.filterDrills(RecordManager.filter)
                })
            }
        }
        // Disable button if form is not valid
        setLoading((adapter as FormFieldAdapter).isFormValid())

    }


    /**
     * Only AgeLevel values are formatted here. The row's field is set to the level's title and
     * that title, or empty if null, is returned. Any other value returns null.
     */
    override fun formatValue(fieldInfo: AdapterItemInfo): String? {
        val value = fieldInfo.value
        if (value is AgeLevel) {
            val ageLevel = value
            adapter?.getItem(fieldInfo.position)?.field = ageLevel.title
            return ageLevel.title ?: ""

        }
        return null
    }

    // back from an option screen
    override fun onHiddenChanged(hidden: Boolean) = restoreTitle(hidden)

    /**
     * Resets the toolbar title when the fragment becomes visible again. It does nothing while
     * hidden.
     */
    fun restoreTitle(hidden: Boolean) {
        if (!hidden) {
            (activity as MainActivity).toolbar.title = getString(R.string.practice_filter_title)
        }
    }

    /**
     * The value's type decides which filter slot is written. Lower fields are then cleared, their
     * option lists rebuilt, and the button state refreshed.
     */
    override fun onFieldChanged(fieldInfo: AdapterItemInfo) {

        val value = fieldInfo.value

        if (value is AgeGroup) {
            RecordManager.filter.ageGroup = value
            adapter?.getItem(fieldInfo.position)?.field = value.title
        }

        if (value is AgeLevel) {
            val ageLevel = value
            adapter?.getItem(fieldInfo.position)?.field = ageLevel.title

            RecordManager.filter.ageLevel = ageLevel
        }

        if (value is PrimaryTheme) {
            val theme = value
            adapter?.getItem(fieldInfo.position)?.field =
                    if (theme.title != "Select all") theme.title else "All"
            // The "Select all" entry stores null, meaning no theme restriction, while the row
            // shows "All".
            RecordManager.filter.theme = if (theme.title == "Select all") null else theme
        }

        if (value is Phase) {
            val phase = value
            adapter?.getItem(fieldInfo.position)?.field =
                    if (phase.title != "Select all") phase.title else "All"
            // Same mapping as themes: "Select all" shows "All" and leaves the phase unset.
            RecordManager.filter.phase = if (phase.title == "Select all") null else phase
        }

        // Clear filters of lower levels if they have changed
        val hasAgeGroupChanged = value is AgeGroup
        val hasAgeLevelChanged = value is AgeLevel
        val hasThemeChanged = value is PrimaryTheme
        val abilityLevelItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.session_ability_level))
        val themeItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.practice_filter_theme))
        val phaseItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.method_of_practice))

        // A new age group resets every lower field to empty and its filter slot to null. For
        // example, picking a new group after level, theme and phase were set leaves only the group
        // in the filter.
        if (hasAgeGroupChanged) {
            abilityLevelItem?.field = ""
            themeItem?.field = ""
            phaseItem?.field = ""

            RecordManager.filter.ageLevel = null
            RecordManager.filter.theme = null
            RecordManager.filter.phase = null
        }
        // A new age level keeps the group but resets theme and phase to "All", which is null in
        // the filter.
        if (hasAgeLevelChanged) {
            themeItem?.field = "All"
            phaseItem?.field = "All"

            RecordManager.filter.theme = null
            RecordManager.filter.phase = null
        }
        // A new theme resets only the phase.
        if (hasThemeChanged) {
            phaseItem?.field = "All"

            RecordManager.filter.phase = null
        }

        // These lookups use the same keys as the ones above and so find the same items.
        val ageLevelItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.session_ability_level))
        val themePickerItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.practice_filter_theme))
        val phasesItem = (adapter as FormFieldAdapter).findItemByKey(
                getString(R.string.method_of_practice))

        ageLevelItem?.apply {
            // Rebuilt on every change, this requires both ageGroup and programme to be non-null.
            // That holds once an age group has been picked.
            options = DataLoader.findAgeLevels(RecordManager.filter.ageGroup!!,
                    RecordManager.filter.programme!!)
        }

        // Theme options follow the current age level, with true asking for the pick-all entry as
        // in onViewCreated.
        themePickerItem?.apply {
            options = DataLoader.getThemesFor(RecordManager.filter.ageLevel,
                    RecordManager.filter.programme,
                    true)
        }

        val hasPhaseChanged = value is Phase
        // Phase options are rebuilt only when the change came from another field. Picking a phase
        // leaves its own list as it was.
        if (!hasPhaseChanged) {
            phasesItem?.apply {
                options = DataLoader.getPhasesFor(RecordManager.filter, true)
            }
        }

        // Redraws all rows so cleared fields and new option lists are shown.
        adapter?.notifyDataSetChanged()
        // Update button
        fab.isEnabled = (adapter as FormFieldAdapter).isFormValid()
    }

    /**
     * isLoading is used here as "form is valid". True gives the accent tint and enables the
     * button. False greys it and disables it.
     */
    override fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            fab.backgroundTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.colorAccent,
                            null))
            fab.isEnabled = true
        } else {
            fab.backgroundTintList = ColorStateList.valueOf(
                    resources.getColor(R.color.light_grey,
                            null))
            fab.isEnabled = false
        }
    }

    /**
     * Option screens are opened through this method, which passes this fragment to replaceFragment
     * along with the new one.
     */
    override fun navigateTo(fragment: Fragment) {
        // Replace current fragment with the new one
        FragmentNavigator.replaceFragment(activity as MainActivity,
                fragment,
                this)
    }

    override fun onDestroyViewHook() {
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
