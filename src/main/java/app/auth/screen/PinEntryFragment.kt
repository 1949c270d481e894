/*
 * Reuses the login form as a numeric PIN prompt and signs the user in with it. A click opens a
 * non-cancelable spinner dialog and calls login with an inline handler. That handler closes the
 * dialog, then either hands over to UserManager.ensureAuthenticated or shows a toast. As on
 * AuthStatusFragment, the re-login link clears the back stack.
 */
package app.auth.screen

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.data.ApiClient
import app.data.UserManager
import app.form.template.LoginFragment
import app.data.adapter.FragmentNavigator
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class PinEntryFragment : LoginFragment() {

    override fun onDestroyViewHook() {
        return
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        ivLogo.visibility = View.GONE

        loginButton.text = getString(R.string.sign_in)

        emailField.hint = getString(R.string.your_pin)
        // TYPE_CLASS_NUMBER brings up a digit keyboard, and the all-zero drawable call removes any
        // compound drawables from the field.
        emailField.inputType = InputType.TYPE_CLASS_NUMBER
        emailField.textAlignment = View.TEXT_ALIGNMENT_CENTER
        emailField.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0 , 0)


        tvRelogin.visibility = View.VISIBLE
        tvRelogin.setOnClickListener { FragmentNavigator.clearBackStack(activity?.supportFragmentManager) }


        loginButton.setOnClickListener {
            // The text is sent exactly as entered, with no trimming.
            val pin = emailField.text.toString()
            // Each click builds a new spinner dialog, the same way EmailEntryFragment.submitEmail
            // does.
            val activity = (this.activity as AuthActivity)
            val linearLayout = LinearLayout(activity)
            val progressBar = ProgressBar(activity)
            val lp = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            progressBar.isIndeterminate = true
            progressBar.layoutParams = lp
            linearLayout.addView(progressBar)
            val builder = AlertDialog.Builder(activity)
                    .setCancelable(false)
                    .setView(linearLayout)
            val dialog = builder.create()
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(
                    Color.TRANSPARENT))
            dialog.show()

            ApiClient
                    .accountService
                    .login(pin, object : ApiClient.ResultHandler<Any>() {

                        override fun onIntResult(success: Boolean, result: String, resultCode: Int) {
                            // A detached fragment returns early and skips dismiss(). When it is
                            // attached, the dialog closes before either branch, so it is gone
                            // before navigation or the toast.
                            if (!isAdded) return
                            dialog.dismiss()
                            if (success) {
                                val activity = this@PinEntryFragment.activity as AuthActivity
                                // What follows a successful login is decided by
                                // UserManager.ensureAuthenticated, which is given the current
                                // activity.
                                UserManager.ensureAuthenticated(activity)
                            } else {
                                // Code 401 gets a fixed message in place of the server text. Any
                                // other failure code, e.g. 500, shows result as received.
                                val message = if (resultCode == 401) "Authentication failed" else result
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                            }
                        }

                    })
        }
    }

}
