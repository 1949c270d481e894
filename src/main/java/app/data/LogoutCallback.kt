/*
 * Handles the logout request's result: on success it clears the stored session except the app id
 * and opens the login screen; otherwise it shows a toast.
 */
package app.data

import android.widget.Toast
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.MainActivity

class LogoutCallback(val activity: MainActivity) : ApiClient.ResultHandler<Any>() {
    override fun onIntResult(success: Boolean, result: String, code: Int) {

        if (success) {
            UserManager.let {
                it.token = null
                it.profile = Profile()
                it.dataName = null
                it.dataDate = null
                it.saveSession()
                // With the token now null, this opens the login screen.
                it.ensureAuthenticated(activity)
            }
        } else {
            Toast.makeText(activity, "No connection.", Toast.LENGTH_SHORT).show()
        }
    }
}
