/*
 * Collects and checks the user's email, stores it in the session and asks the server whether it is
 * known. The click handler validates the input, writes it to UserManager and calls submitEmail.
 * submitEmail shows a blocking spinner dialog and passes the dialog and this fragment to
 * AuthResultCallback, which dismisses the dialog and picks the next screen.
 */
package app.auth.screen

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Patterns
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import androidx.appcompat.app.AlertDialog
import app.data.ApiClient
import app.data.UserManager
import app.form.template.LoginFragment
import app.data.adapter.KeyboardUtils
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class EmailEntryFragment : LoginFragment() {


    companion object {
        /**
         * The fragment is passed in explicitly because this lives in the companion object.
         * fragment.activity must be an AuthActivity or the cast throws.
         */
        fun submitEmail(fragment: EmailEntryFragment, email: String) {
            val activity = fragment.activity as AuthActivity
            val linearLayout = LinearLayout(activity)
            val progressBar = ProgressBar(activity)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            progressBar.isIndeterminate = true
            progressBar.layoutParams = lp
            linearLayout.addView(progressBar)
            // The dialog is not cancelable, so back or an outside tap cannot close the spinner;
            // only the callback dismisses it.
            val builder = AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setView(linearLayout)
            val dialog = builder.create()
            // requestWindowFeature has to come before show(). Together with the transparent
            // background it leaves just the spinner visible.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(
                    Color.TRANSPARENT))
            dialog.show()

            // Check whether the email is already registered, then continue with the result
            ApiClient
                    .accountService
                    .userCheck(
                            email,
                            "SQUIRT_SOCCER",
                            AuthResultCallback(fragment, dialog))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loginButton.setOnClickListener {
            KeyboardUtils.hideKeyboard(activity)

            val inputEmail = emailField.text.toString().trim()
            val isEmailValid = Patterns.EMAIL_ADDRESS.matcher(inputEmail).matches()

            // Empty and malformed input get the same error text. Only a trimmed string that
            // matches Patterns.EMAIL_ADDRESS is saved.
            if (inputEmail.isEmpty())
                emailField.error = this.getString(R.string.email_required)
            else if (isEmailValid) {
                // The email is persisted before the network check, so it stays in the session even
                // if the check fails.
                UserManager.profile.email = inputEmail
                UserManager.saveSession()
                submitEmail(this, inputEmail)
            } else {
                emailField.error = this.getString(R.string.email_required)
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
