/*
 * Reuses the login form as a name prompt; AuthResultCallback opens it when the email check fails
 * with any code other than -1. A non-empty name is capitalized, kept on UserManager.profile, and
 * the user moves on to the terms screen. Nothing is sent to the server from this screen.
 */
package app.auth.screen

import android.os.Bundle
import android.view.View
import app.util.TextUtil
import app.data.UserManager
import app.documents.TermsFragment
import app.form.template.LoginFragment
import app.data.adapter.FragmentNavigator
import app.data.adapter.KeyboardUtils
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class NameEntryFragment : LoginFragment() {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loginButton.text = getString(R.string.sign_up)

        emailField.hint = getString(R.string.your_name)
        emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_profile, 0)
        ivLogo.visibility = View.GONE

        loginButton.setOnClickListener {
            KeyboardUtils.hideKeyboard(activity)
            // The text is trimmed before the emptiness check, so input made only of spaces counts
            // as empty.
            val inputName = emailField.text.toString().trim()


            if (inputName.isEmpty())
                emailField.error = getString(R.string.name_required)
            else {
                // The name is kept only on the in-memory profile. Unlike the email step,
                // saveSession is not called here.
                UserManager.profile.name = TextUtil.capitalizeWords(inputName)
                val nextFragment = TermsPolicyFragment()
                nextFragment.url = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
                FragmentNavigator.replaceFragment(activity as AuthActivity, nextFragment)
            }

        }
    }

    override fun onDestroyViewHook() {
        return
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
