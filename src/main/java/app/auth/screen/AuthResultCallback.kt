/*
 * Handles the reply to the email check started by EmailEntryFragment.submitEmail: it picks the
 * next sign-in screen and closes the progress dialog that submitEmail opened. On success the user
 * goes to AuthStatusFragment if UserManager.termsRead is set, and otherwise to the terms screen.
 * On failure the message is always shown as a toast.
 */
package app.auth.screen

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.data.ApiClient
import app.data.UserManager
import app.documents.TermsFragment
import app.data.adapter.FragmentNavigator
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class AuthResultCallback(private val fragment: EmailEntryFragment, private val dialog: AlertDialog) : ApiClient.ResultHandler<Any>() {

    override fun onIntResult(success: Boolean, result: String, resultCode: Int) {
        // A detached fragment returns here before any navigation or toast, so the dialog.dismiss()
        // at the end is skipped as well.
        if (!fragment.isAdded) return
        if (success) {
            if (UserManager.termsRead) {
                val nextFragment  =  AuthStatusFragment()
                FragmentNavigator.replaceFragment(fragment.activity as AuthActivity, nextFragment)
            } else {
                val nextFragment = TermsPolicyFragment()
                nextFragment.url = "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
                FragmentNavigator.replaceFragment(fragment.activity as AuthActivity, nextFragment)
            }

        } else {
            // Any code except -1 moves on to name entry, while -1 keeps the user on the email
            // screen.
            if (resultCode != -1) {
                val nextFragment = NameEntryFragment()
                FragmentNavigator.replaceFragment(fragment.activity as AuthActivity, nextFragment)
            }
            Toast.makeText(fragment.context, result, Toast.LENGTH_SHORT).show()
        }

        dialog.dismiss()
    }

}
