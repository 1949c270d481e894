/*
 * Covers sign-in under Robolectric: splash routing by stored token, the email check routing to
 * status, terms or name screens, sign-up through the terms dialog, PIN entry, and deep links.
 * Every screen is a fragment in AuthActivity's fragment_container. The screens that take input are
 * LoginFragments, and submit fills their emailField, which also carries names and PINs, then
 * presses login. Because the tests launch AuthActivity more than once in one run, they reset
 * AuthActivity.instanceActive before each later launch. Some checks submit and then leave or
 * recreate the screen before the server answers, to make sure a late reply moves no screen.
 */
package app

import android.content.Intent
import android.net.Uri
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import app.AppTestSupport.follow
import app.AppTestSupport.launch
import app.AppTestSupport.signIn
import app.AppTestSupport.waitUntil
import app.auth.AuthManager
import app.auth.screen.AuthStatusFragment
import app.auth.screen.EmailEntryFragment
import app.auth.screen.NameEntryFragment
import app.auth.screen.PinEntryFragment
import app.auth.screen.TermsPolicyFragment
import app.data.ApiClient
import app.data.UserManager
import app.form.template.LoginFragment
import com.footballsessions.squirtsoccer.android.R
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.SplashActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import okhttp3.OkHttpClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.server.SquirtServer

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    @Before
    fun setUp() = AppTestSupport.setUp()

    private fun AuthActivity.top(): Fragment? = supportFragmentManager.findFragmentById(R.id.fragment_container)

    private fun AuthActivity.submit(text: String): LoginFragment {
        // The cast throws if the top screen is not a LoginFragment. The screen is returned so
        // callers can read its error or tap its other views afterwards.
        val screen = top() as LoginFragment
        screen.emailField.setText(text)
        screen.loginButton.performClick()
        return screen
    }

    /** Signs up [email] through the app's own registration call, so the server issues a PIN. */
    private fun requestPin(email: String): String {
        // The user must exist on SquirtServer before registration, so that a PIN is issued for
        // this address.
        SquirtServer.addUser(email, "Pat Coach", true)
        var done = false
        ApiClient.accountService.registerUser(email = email, marketingOptIn = false, termsPolicyAgreed = true,
            appId = UserManager.appId!!, app = "SQUIRT_SOCCER", name = "Pat Coach",
            resultHandler = object : ApiClient.ResultHandler<Any>() {
                // done is set whatever the outcome, so the wait ends even on failure; pinFor then
                // returns null and the !! throws.
                override fun onIntResult(success: Boolean, message: String, result: Int) { done = true }
            })
        waitUntil { done }
        return SquirtServer.pinFor(email)!!
    }

    @Test
    fun startOpensEmailEntryWithoutTokenAndMainScreenWithToken() {
        // follow returns the activity the splash starts; with no token stored, that is
        // AuthActivity on email entry.
        val auth = follow(launch(SplashActivity::class.java)) as AuthActivity
        assertTrue(auth.top() is EmailEntryFragment)

        signIn("coach@example.com")
        // Reset so the second launch is not treated as a second live AuthActivity.
        AuthActivity.instanceActive = false
        assertTrue(follow(launch(SplashActivity::class.java)) is MainActivity)
        assertTrue(AuthManager.loggedIn)
    }

    @Test
    fun emailCheckRoutesByServerAnswer() {
        SquirtServer.addUser("known@example.com", "Known Coach", true)
        SquirtServer.addUser("unread@example.com", "New Coach", false)
        val auth = launch(AuthActivity::class.java)
        val required = auth.getString(R.string.email_required)
        // Empty and malformed input both get the email_required error, and no email is stored in
        // the profile.
        assertEquals(required, auth.submit("").emailField.error)
        assertEquals(required, auth.submit("not-an-email").emailField.error)
        assertNull(UserManager.profile.email)

        // The three addresses route differently: a known user goes to the status screen, the one
        // added with false goes to terms, and an unknown one goes to name entry.
        auth.submit("known@example.com")
        waitUntil { auth.top() is AuthStatusFragment }
        assertEquals("known@example.com", UserManager.profile.email)
        // Popping the back stack returns to email entry before the next submission.
        auth.supportFragmentManager.popBackStackImmediate()
        auth.submit("unread@example.com")
        waitUntil { auth.top() is TermsPolicyFragment }
        auth.supportFragmentManager.popBackStackImmediate()
        auth.submit("stranger@example.com")
        waitUntil { auth.top() is NameEntryFragment }
        auth.supportFragmentManager.popBackStackImmediate()

        // With SquirtServer offline, the check ends in a toast and the screen stays on email
        // entry.
        SquirtServer.offline = true
        auth.submit("known@example.com")
        waitUntil { ShadowToast.getLatestToast() != null }
        assertTrue(auth.top() is EmailEntryFragment)

        // the answer that comes after the screen was rotated (recreated) moves no screen
        SquirtServer.offline = false
        AuthActivity.instanceActive = false
        val rotated = Robolectric.buildActivity(AuthActivity::class.java).setup()
        rotated.get().submit("known@example.com")
        // The activity is recreated while the email check is still in flight.
        rotated.recreate()
        val http = ApiClient.accountService.retrofitFallback.callFactory() as OkHttpClient
        // The wait lasts until OkHttp has no running calls on the client behind retrofitFallback;
        // the extra waitUntil { true } then gives the delivered reply a turn before the screen is
        // checked.
        waitUntil { http.dispatcher().runningCallsCount() == 0 }
        waitUntil { true }
        assertTrue(rotated.get().top() is EmailEntryFragment)
    }

    @Test
    fun signUpAgreesToTermsAndSendsVerification() {
        val auth = launch(AuthActivity::class.java)
        auth.submit("jane@example.com")
        waitUntil { auth.top() is NameEntryFragment }
        // On name entry an empty submission shows name_required in the same field.
        assertEquals(auth.getString(R.string.name_required), auth.submit("").emailField.error)
        auth.submit("jane coach")
        waitUntil { auth.top() is TermsPolicyFragment }

        val terms = auth.top() as TermsPolicyFragment
        // The fab first moves from the terms page to the privacy policy page, and then opens the
        // agreement dialog.
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/TOUA.html", terms.url)
        terms.fab.performClick()
        assertEquals("file:///android_asset/bootstrap-4.3.1-dist/OPP.html", terms.url)
        terms.fab.performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val agree = dialog.getButton(AlertDialog.BUTTON_POSITIVE)
        // The positive button stays disabled until the cb_terms box is ticked.
        assertFalse(agree.isEnabled)
        dialog.findViewById<android.widget.CheckBox>(R.id.cb_terms)!!.isChecked = true
        assertTrue(agree.isEnabled)
        agree.performClick()

        // The visible tvPin link marks that the verification step has been reached.
        waitUntil { (auth.top() as? AuthStatusFragment)?.tvPin?.visibility == View.VISIBLE }
        val status = auth.top() as AuthStatusFragment
        assertEquals(auth.getString(R.string.verification_sent_message_1), status.tvStatusMain.text.toString())
        assertTrue(UserManager.profile.termsPolicyAgree)
        // The lower case name typed earlier is stored capitalised per word, and the issued PIN has
        // six digits.
        assertEquals("Jane Coach", UserManager.profile.name)
        assertTrue(SquirtServer.pinFor("jane@example.com")!!.matches(Regex("\\d{6}")))
    }

    @Test
    fun pinSignsInAndWrongPinIsRefused() {
        SquirtServer.addUser("pin@example.com", "Pin Coach", true)
        val auth = launch(AuthActivity::class.java)
        // This helper is used twice and always ends on PinEntryFragment, after going through the
        // status screen's tvPin link.
        fun toPinEntry() {
            auth.submit("pin@example.com")
            waitUntil { (auth.top() as? AuthStatusFragment)?.tvPin?.visibility == View.VISIBLE }
            (auth.top() as AuthStatusFragment).tvPin.performClick()
            waitUntil { auth.top() is PinEntryFragment }
        }
        toPinEntry()

        // A PIN the server did not issue is answered with this toast, and no token is kept.
        auth.submit("000000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "Authentication failed" }
        assertNull(UserManager.token)

        // the reply that comes after the user left the PIN screen moves no screen
        (auth.submit(SquirtServer.pinFor("pin@example.com")!!) as PinEntryFragment).tvRelogin.performClick()
        auth.supportFragmentManager.executePendingTransactions()
        // The reply still stores the token, but it leaves the screen on email entry.
        waitUntil { UserManager.token != null }
        assertTrue(auth.top() is EmailEntryFragment)

        toPinEntry()
        auth.submit(SquirtServer.pinFor("pin@example.com")!!)
        // After a full PIN sign-in the token is also saved in preferences under user.token.
        assertTrue(follow(auth) is MainActivity)
        assertEquals("pin@example.com", UserManager.profile.email)
        assertEquals(UserManager.token, UserManager.preferences!!.getString("user.token", null))
    }

    @Test
    fun deepLinkSignsInOrFallsBackToSignIn() {
        // A login link without a PIN falls back to sign-in.
        assertTrue(follow(launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("squirtsoccer://login")))) is AuthActivity)
        AuthActivity.instanceActive = false
        // No PIN has been requested yet, so this one is refused: the app shows a non-empty toast,
        // falls back to sign-in and keeps no token.
        val wrong = launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("squirtsoccer://login/999999")))
        assertTrue(follow(wrong) is AuthActivity)
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertNull(UserManager.token)

        AuthActivity.instanceActive = false
        // A PIN issued through requestPin, once passed in the link, signs the user straight into
        // the main screen.
        val pin = requestPin("link@example.com")
        val link = launch(SplashActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("squirtsoccer://login/$pin")))
        assertTrue(follow(link) is MainActivity)
        assertEquals("link@example.com", UserManager.profile.email)
    }
}
