/*
 * Shows the progress and outcome of the registration request, and sends that request itself as
 * soon as its view exists. onViewCreated binds the views and wires the PIN link to add
 * PinEntryFragment. It wires the re-login link to clear the back stack, then calls registerUser
 * with the profile held in UserManager. AuthStatusCallback later fills in the result through the
 * internal view fields.
 */
package app.auth.screen

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.data.ApiClient
import app.data.UserManager
import app.data.adapter.FragmentNavigator
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.auth_screen.AuthActivity

class AuthStatusFragment : Fragment() {

    /**
     * These are internal so AuthStatusCallback can set their text and visibility. They are only
     * assigned in onViewCreated, so reading them earlier throws.
     */
    internal lateinit var tvStatusMain: TextView
    internal lateinit var tvStatusSub: TextView
    internal lateinit var ivEmailSent: ImageView
    internal lateinit var ivEmailError: ImageView
    internal lateinit var tvPin: TextView
    internal lateinit var pbLoading: ProgressBar
    internal lateinit var tvRelogin: TextView

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_auth_status, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        tvStatusMain = view.findViewById(R.id.tv_status_main)
        tvStatusSub = view.findViewById(R.id.tv_status_sub)
        ivEmailSent = view.findViewById(R.id.iv_email_sent)
        ivEmailError = view.findViewById(R.id.iv_email_error)
        tvPin = view.findViewById(R.id.tv_pin_manual_link)
        pbLoading = view.findViewById(R.id.pb_progress)
        tvRelogin = view.findViewById(R.id.tv_relogin)

        tvPin.setOnClickListener { FragmentNavigator.addFragment(activity as AuthActivity, PinEntryFragment()) }

        tvRelogin.setOnClickListener { FragmentNavigator.clearBackStack(activity?.supportFragmentManager) }

        // This runs on every onViewCreated, so a recreated view sends the request again.
        // UserManager.appId must be non-null here or the !! throws.
        ApiClient
                .accountService
                .registerUser(
                        email = UserManager.profile.email.toString(),
                        marketingOptIn = UserManager.profile.marketingOptIn,
                        termsPolicyAgreed = UserManager.profile.termsPolicyAgree,
                        appId = UserManager.appId!!,
                        app = "SQUIRT_SOCCER",
                        name = UserManager.profile.name,

                        resultHandler = AuthStatusCallback(this))

    }

}
