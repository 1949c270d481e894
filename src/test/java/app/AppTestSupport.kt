package app

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.data.UserManager
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubs.server.SquirtServer
import java.time.Duration

/** Shared by the tests and the start runner: the server stand-in, launching activities as the system does, waiting on the main looper. */
object AppTestSupport {

    /** Starts the server stand-in (once per JVM) and points the app's `api.url` setting at it. */
    fun startServer(): String = SquirtServer.start().also { System.setProperty("api.url", it) }

    /** Each test's start: the server stand-in emptied, the store unpaid, no user signed in. */
    fun setUp() {
        // The server must be running and `api.url` set before anything below is reset.
        startServer()
        SquirtServer.reset()
        com.android.billingclient.api.PlayStoreStandIn.reset()
        com.qualelia.footballsession.view.auth_screen.AuthActivity.instanceActive = false
        app.auth.AuthManager.statusChecked = false
        app.auth.AuthManager.currentSubscription = null
        app.data.RecordManager.filter = com.qualelia.footballsession.model.Filter()
        resetUser()
    }

    /** Signs [email] in as the PIN sign-in does: a token from the server stored in the session. */
    fun signIn(email: String) {
        // `appId` must already be set, or `!!` throws. The device name "Robolectric" is what the
        // device list shows as this device.
        UserManager.token = SquirtServer.tokenFor(email, UserManager.appId!!, "Robolectric")
        UserManager.profile.email = email
        UserManager.saveSession()
    }

    /** Fresh user state: the app's singletons outlive one test's Application, so they are re-read from the new one. */
    fun resetUser() {
        val prefs = org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences("user", android.content.Context.MODE_PRIVATE)
        UserManager.preferences = prefs
        // Re-read from the new Application's preferences, so no token is carried over from the
        // previous test's Application.
        UserManager.token = prefs.getString("user.token", null)
        UserManager.dataName = null
        UserManager.dataDate = null
        UserManager.profile = com.qualelia.footballsession.model.Profile()
    }

    /** Idles the main looper (advancing its clock by [step]) until [done] holds, for at most [timeoutMs] of real time. */
    fun waitUntil(timeoutMs: Long = 15000, step: Duration = Duration.ofMillis(100), done: () -> Boolean) {
        // Real time, not looper time: each idle only advances the looper's own clock, so without a
        // wall-clock limit the loop could spin forever.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            // Idling comes before the check, so work already posted runs first. A condition that
            // holds on the last pass still passes.
            shadowOf(Looper.getMainLooper()).idleFor(step)
            if (done()) return
            check(System.currentTimeMillis() < end) { "condition not met in ${timeoutMs}ms" }
            // Gives background threads, such as network callbacks, time to post their results
            // before the next idle.
            Thread.sleep(20)
        }
    }

    /** Launches [cls] with [intent] (or the plain one), created, started and resumed. */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): T =
        (if (intent == null) Robolectric.buildActivity(cls) else Robolectric.buildActivity(cls, intent)).setup().get()

    /** Follows the activity that [from] started, waiting for it; returns the launched one. */
    fun follow(from: Activity, timeoutMs: Long = 15000): Activity {
        var next: Intent? = null
        // `nextStartedActivity` takes the intent off the queue, so each started activity is
        // followed once.
        waitUntil(timeoutMs) { next = shadowOf(from).nextStartedActivity; next != null }
        // The intent must name its component; an implicit intent fails here on `!!`.
        val cls = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        return launch(cls, next)
    }

    /** The texts of the visible TextViews under [view], in layout order. */
    fun texts(view: View): List<String> = when {
        // INVISIBLE and GONE views are skipped along with all their children.
        view.visibility != View.VISIBLE -> emptyList()
        // A blank text falls back to the hint. If both are blank, nothing is added, so empty
        // fields leave no "" entries.
        view is TextView -> listOf(view.text.toString().ifBlank { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
