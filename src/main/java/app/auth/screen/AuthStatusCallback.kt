/*
 * Switches AuthStatusFragment's views between a sent state and an error state when the
 * registerUser call made in that fragment's onViewCreated reports back, writing straight to its
 * internal lateinit views.
 */
package app.auth.screen

import android.view.View
import app.data.ApiClient
import com.footballsessions.squirtsoccer.android.R

/**
 * Updates the auth status screen with the result of the registration request
 */
class AuthStatusCallback(private val fragment: AuthStatusFragment) : ApiClient.ResultHandler<Any>() {
    override fun onIntResult(success: Boolean, message: String, resultCode: Int) {
        // getString needs an attached fragment, so a reply that arrives after the user has left
        // the screen is dropped.
        if (fragment.isAdded) {
            // Success shows the PIN link and hides re-login, and failure does the reverse and
            // shows the server message. Exactly one way forward is visible, and the spinner is
            // hidden in both cases.
            if (success) {
                fragment.tvStatusMain.text = fragment.getString(R.string.verification_sent_message_1)
                fragment.tvStatusSub.text = fragment.getString(R.string.verification_sent_message_2)
                fragment.ivEmailSent.visibility = View.VISIBLE
                fragment.ivEmailError.visibility = View.INVISIBLE
                fragment.pbLoading.visibility = View.INVISIBLE
                fragment.tvPin.visibility = View.VISIBLE
                fragment.tvRelogin.visibility = View.INVISIBLE
            } else {
                fragment.tvStatusMain.text = message
                fragment.tvStatusSub.text = fragment.getString(R.string.auth_error)
                fragment.ivEmailSent.visibility = View.INVISIBLE
                fragment.ivEmailError.visibility = View.VISIBLE
                fragment.pbLoading.visibility = View.INVISIBLE
                fragment.tvPin.visibility = View.INVISIBLE
                fragment.tvRelogin.visibility = View.VISIBLE
            }
        }
    }
}
