/*
 * Builds a form from UserManager.profile and switches it between read-only and editable. The
 * setEditable call keeps the adapter, the floating button's icon and click action, and the two
 * menu items in step. The menu items can be created after the view, so every use of them is
 * guarded. Saving copies the rows back into the shared profile, writes it to the profile file as
 * JSON and posts it to the server. A failed post only shows a toast, and the local changes stay.
 * Photo picks return through onActivityResult to the RequestManager.
 */
package app.documents

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.fragment.app.Fragment
import app.data.ApiClient
import app.data.DataLoader
import app.data.UserManager
import app.data.adapter.FragmentNavigator
import app.data.adapter.RequestManager
import app.form.template.AdapterItemInfo
import app.form.template.BaseListFragment
import app.form.template.FormActionListener
import app.form.template.FormFieldAdapter
import app.form.template.FormItem
import com.footballsessions.squirtsoccer.android.R
import com.google.gson.GsonBuilder
import com.qualelia.footballsession.model.Note
import com.qualelia.footballsession.model.Position
import com.qualelia.footballsession.model.Profile
import java.io.File
import java.text.DateFormat
import java.util.Locale

/**
 * The user's profile: shown read-only, made editable by the edit action and saved by the finished action.
 */
class ProfileEditFragment : BaseListFragment<FormItem>(), FormActionListener {

    /**
     * Set only in onCreateOptionsMenu, which can run after onViewCreated, so the isInitialized
     * checks guard every use.
     */
    lateinit var editMenuItem: MenuItem
    lateinit var finishedMenuItem: MenuItem
    private lateinit var formAdapter: FormFieldAdapter
    private lateinit var requestManager: RequestManager

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        activity?.setTitle(R.string.profile_title)
        val profile = UserManager.profile
        // The manager starts the chooser from this fragment, so the picked photo comes back to
        // onActivityResult here.
        requestManager = RequestManager(requireActivity(), this)

        // Rows are found again by their label string in saveProfile, so a label changed here must
        // change there too. Null profile values show as empty fields, and a blank photo URL
        // becomes null.
        val formItems = mutableListOf(
                FormItem(5, required = false, requestManager = requestManager, photoUrl = profile.photo_url?.ifBlank { null }),
                FormItem(0, label = getString(R.string.profile_name), field = profile.name ?: ""),
                FormItem(7, label = getString(R.string.profile_email), required = false, field = profile.email ?: ""),
                FormItem(6, label = getString(R.string.profile_telephone), required = false, field = profile.telephone ?: ""),
                FormItem(4, label = getString(R.string.profile_dob), required = false, field = profile.birthDate ?: ""),
                FormItem(1, getString(R.string.profile_select_position), getString(R.string.profile_position), required = false,
                        field = profile.preferred_position ?: "", options = DataLoader.positions.values.toList()),
                FormItem(0, label = getString(R.string.profile_club), required = false, field = profile.cur_club ?: ""),
                FormItem(0, label = getString(R.string.profile_team), required = false, field = profile.fav_team ?: ""),
                FormItem(0, label = getString(R.string.profile_qualification), required = false,
                        field = profile.qualification ?: ""),
                FormItem(3, label = getString(R.string.profile_goal), required = false,
                        note = Note(profile.goal, title = getString(R.string.profile_goal))))

        formAdapter = FormFieldAdapter(requireActivity(), formItems, this, false)
        setItemAdapter(requireActivity(), formAdapter, false, false)
        setEditable(false)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.profile_options, menu)
        editMenuItem = menu.findItem(R.id.action_edit)
        finishedMenuItem = menu.findItem(R.id.action_finished)
        // The menu can be built after the mode has changed, so it takes the adapter's current mode
        // and does not assume read-only.
        setEditable(formAdapter.editable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> setEditable(true)
            // When the form is invalid nothing happens and the form stays editable, but the item
            // still counts as handled.
            R.id.action_finished -> if (formAdapter.isFormValid()) saveProfile()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Back from the options or the note screen
        if (!hidden) {
            activity?.setTitle(R.string.profile_title)
            // Redrawing shows a value picked on the screen that was covering this one.
            formAdapter.notifyDataSetChanged()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The manager acts only on its own request code, so other results pass through untouched.
        requestManager.onActivityResult(requestCode, resultCode, data)
    }

    private fun setEditable(editable: Boolean) {
        formAdapter.editable = editable
        formAdapter.notifyDataSetChanged()
        fab.setImageResource(if (editable) R.drawable.ic_check else R.drawable.ic_profile)
        fab.setOnClickListener(ActionClickListener(if (editable) 1 else 0, this))
        if (::editMenuItem.isInitialized) {
            editMenuItem.isVisible = !editable
            finishedMenuItem.isVisible = editable
        }
        // In read-only mode the button is always enabled; in edit mode it is enabled only while
        // the form is valid.
        setLoading(!editable || formAdapter.isFormValid())
    }

    /**
     * Null when no row carries that label.
     */
    private fun field(label: Int): String? = formAdapter.findItemByKey(getString(label))?.field

    // Writes the form back to the profile, its file and the server
    private fun saveProfile() {
        val profile = UserManager.profile
        profile.name = field(R.string.profile_name)
        profile.telephone = field(R.string.profile_telephone)
        // The field must hold a date in the UK full date style, or parse throws. A blank or
        // missing field leaves dob null.
        profile.dob = field(R.string.profile_dob)?.ifBlank { null }?.let {
            DateFormat.getDateInstance(DateFormat.FULL, Locale.UK).parse(it)
        }
        profile.preferred_position = field(R.string.profile_position)
        profile.cur_club = field(R.string.profile_club)
        profile.fav_team = field(R.string.profile_team)
        profile.qualification = field(R.string.profile_qualification)
        profile.goal = formAdapter.findItemByKey(getString(R.string.profile_goal))?.note?.text
        // The stored photo changes only when a new one was picked.
        formAdapter.photo?.let { profile.setPhoto(it) }
        // The file is written before the server call, so the local copy keeps the edits even if
        // the post fails.
        File(requireContext().filesDir, UserManager.profileFileName).writeText(GsonBuilder().create().toJson(profile))
        ApiClient.teamService.saveProfile(profile, object : ApiClient.ResultHandler<Profile>() {
            override fun resultItem(success: Boolean, message: String?, result: Profile?) {
                if (!success) {
                    // The toast is skipped when the fragment has left its context, and the message
                    // may be null.
                    context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
                }
            }
        })
        // The form returns to read-only at once, without waiting for the server's answer.
        setEditable(false)
    }

    override fun onFieldChanged(info: AdapterItemInfo) {
        val value = info.value
        if (value is Position) {
            // Only a picked Position changes the row, and its title becomes the field text. All
            // other values are ignored here.
            formAdapter.getItem(info.position).field = value.title
            formAdapter.notifyDataSetChanged()
        }
    }

    override fun navigateTo(fragment: Fragment) {
        // This screen stays hidden under the new one, so its form state survives and
        // onHiddenChanged runs on return.
        FragmentNavigator.replaceFragment(requireActivity(), fragment, this)
    }

    override fun setLoading(enable: Boolean) {
        fab.isEnabled = enable
        fab.backgroundTintList = ColorStateList.valueOf(
                resources.getColor(if (enable) R.color.colorAccent else R.color.light_grey, null))
        // The finished item is enabled and disabled together with the button.
        if (::finishedMenuItem.isInitialized) {
            finishedMenuItem.isEnabled = enable
        }
    }

    /**
     * Returns null for every row.
     */
    override fun formatValue(info: AdapterItemInfo): String? = null
}
