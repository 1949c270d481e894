/*
 * Shows two bundled HTML pages in turn in the inherited web view and holds the user on the second
 * until they agree in a dialog. The floating button first swaps TOUA.html for OPP.html and updates
 * the title and the url field. On OPP.html it opens a dialog with two checkboxes, whose positive
 * button is enabled only while the terms box is ticked. Confirming saves both choices to
 * UserManager.profile and moves to AuthStatusFragment.
 */
package app.auth.screen

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import androidx.appcompat.app.AlertDialog
import app.data.UserManager
import app.data.adapter.FragmentNavigator
import app.documents.TermsFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class TermsPolicyFragment: TermsFragment(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Only an AuthActivity host is stored. With any other host, selectedActivity keeps
        // whatever the base class gave it, and onViewCreated still uses it for colours, the title
        // and the dialog.
        if (activity is AuthActivity) {
            selectedActivity = activity as AuthActivity
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView.setBackgroundColor(selectedActivity.getColor(R.color.colorPrimaryLight))
        fab.setOnClickListener {

            // url records which page is showing, so it must change together with loadUrl below.
            // Without that update, the next tap would reload OPP.html instead of opening the
            // dialog. Any other url value makes the tap do nothing.
            if (url == "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html") {
                webView.loadUrl("file:///android_asset/bootstrap-4.3.1-dist/OPP.html")
                selectedActivity.setTitle(getString(R.string.privacy_policy))
                url="file:///android_asset/bootstrap-4.3.1-dist/OPP.html"
            } else if (url == "file:///android_asset/bootstrap-4.3.1-dist/OPP.html") {
                val dialogView = View.inflate(requireContext(), R.layout.d_agree_checkbox, null)
                val cbTerms = dialogView.findViewById<CheckBox>(R.id.cb_terms)
                val cbOffers = dialogView.findViewById<CheckBox>(R.id.cb_offers)

                // show() returns the dialog, and its buttons only exist after that call, which is
                // why getButton comes afterwards.
                val dialog = AlertDialog.Builder(selectedActivity)
                        .setTitle(getString(R.string.tc_continue_header_dialog))
                        .setView(dialogView)
                        .setPositiveButton(R.string.tc_continue) { _, _ ->
                            UserManager.profile.termsPolicyAgree = cbTerms.isChecked
                            UserManager.profile.marketingOptIn = cbOffers.isChecked

                            // Navigation happens only from the positive button. Dismissing the
                            // dialog leaves the user on the policy page, and the next tap builds a
                            // new dialog.
                            FragmentNavigator.navigate(selectedActivity,
                                AuthStatusFragment()
                            )
                        }
                        .show()

                val button = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                // The button starts disabled whatever the checkbox's initial state. Only a change
                // event on cbTerms enables it.
                button.isEnabled=false
                // The grey text colour is skipped when the fragment has no context.
                context?.resources?.run {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(
                        R.color.colorLightGray, null))
                }

                // Only the terms box controls the button; the offers box is just read on confirm.
                // Unticking terms disables the button again.
                cbTerms.setOnCheckedChangeListener { _, isChecked ->
                    button.isEnabled = isChecked
                    context?.resources?.run {
                        if (isChecked) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(
                                R.color.colorPrimaryDark, null))
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getColor(
                                R.color.colorLightGray, null))
                        }
                    }

                }
            }

        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
