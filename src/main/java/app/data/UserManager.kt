/*
 * Holds the signed-in session in one process-wide object: the token, the profile's email and name,
 * the app id, and the data name and date, all persisted in the "user" SharedPreferences. The
 * initializer restores these values and creates an app id on first run. saveSession writes them
 * back after any change. validateSession and pingDevice end in ensureAuthenticated, which opens
 * the main screen when a token exists and the login screen when it does not.
 */
package app.data

import app.auth.AuthManager
import app.account.api.AccountApi
import app.account.api.PingAppCallback
import app.account.api.PingCallback
import app.account.api.PingDeviceCallback
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.gson.GsonBuilder
import com.google.gson.JsonSyntaxException
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.auth_screen.AuthActivity
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.util.Date
import java.util.UUID

object UserManager {
    private const val TAG = "--UserManager"

    var termsRead = false

    var profile = Profile()

    var preferences: SharedPreferences? = null

    var profileFileName = ""

    var appId: String? = null
    var token: String? = null
    var dataName: String? = null
    var dataDate: Date? = null

    init {
        // If App.context is null, preferences stays null, nothing is restored, and saveSession
        // does nothing.
        preferences = App.context?.getSharedPreferences("user", Context.MODE_PRIVATE)
        preferences?.also {
            appId = it.getString("app.id", null)
            token = it.getString("user.token", null)

            profile.email = it.getString("user.email", null)
            profile.name = it.getString("user.name", null)

            dataName = it.getString("data.name", null)
            // -1 marks a missing date: saveSession stores -1 for a null dataDate, and this maps -1
            // back to null, while any other value becomes Date(value).
            dataDate = it.getLong("data.date", -1L).let { d -> if (d == -1L) null else Date(d) }
        }
        if (appId == null) {

            // Takes six characters from the start of a random UUID, for example "3f2a9c" from
            // "3f2a9c41-…". It is saved right away so that later launches reuse it.
            appId = UUID.randomUUID().toString().substring(0, 6)

            saveSession()
        }
    }

    fun loadProfile(): Profile? {
        var br: BufferedReader? = null
        try {
            br = BufferedReader(
                FileReader(
                    File(
                        App.context?.filesDir?.path,
                        profileFileName
                    )
                )
            )
            // A null parse result, which Gson returns for an empty file, makes this return null
            // and leaves the current profile unchanged; the finally block still closes the reader.
            profile = GsonBuilder().create().fromJson(br, Profile::class.java) ?: return null
            Log.d(TAG, "Profile loading Ok: ")
            return profile
        } catch (ex: IOException) {
            ex.printStackTrace()
            Log.d(TAG, "Profile loading NOT Ok")

        } catch (ex: JsonSyntaxException) {
            ex.printStackTrace()
            Log.d(TAG, "Profile loading NOT Ok")
        } finally {
            br?.close()
        }
        // Reached only after an IOException or a JsonSyntaxException; other exceptions propagate.
        return null
    }

    /**
     * Saves the current session data to the persisted preferences to be later retrieved.
     */
    fun saveSession() {
        preferences?.let {
            // apply() updates memory at once and writes to disk in the background, so there is no
            // result to check.
            it.edit()
                .putString("app.id", appId)
                .putString("user.token", token)
                .putString("user.email", profile.email)
                .putString("user.name", profile.name)
                .putString("data.name", dataName)
                .putLong("data.date", dataDate?.time ?: -1L)
                .apply()
        }
    }

    fun validateSession(activity: AppCompatActivity) {
        val accountApi = ApiClient.accountService
        val service = accountApi.retrofit.create(AccountApi.AccountService::class.java)
        val call = service.ping()
        call.enqueue(PingCallback(accountApi, object : ApiClient.ResultHandler<Any>() {
            override fun onIntResult(success: Boolean, result: String, code: Int) {
                if (!success) {
                    // Only a 401 discards the token; other failures keep it, so the routing below
                    // still leads to the main screen.
                    if (code == 401) {
                        token = null
                        saveSession()
                        Toast.makeText(activity, "Invalid token.", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(activity, "No connection...", Toast.LENGTH_SHORT).show()
                    }
                }
                // Runs on success and failure alike, so the screen is chosen from whatever token
                // remains.
                ensureAuthenticated(activity)
            }
        }))
    }

    fun pingDevice(activity: AppCompatActivity) {
        val accountApi = ApiClient.accountService
        val service = accountApi.retrofit.create(AccountApi.AccountService::class.java)
        // Relies on the appId set by the initializer.
        val call = service.updateDevice(appId!!, "SQUIRT_SOCCER")
        call.enqueue(PingDeviceCallback(accountApi, object : ApiClient.ResultHandler<Any>() {
            override fun onIntResult(success: Boolean, result: String, code: Int) {
                if (!success) {
                    // A failure with code -1 keeps the token; any other failing code clears the
                    // token and persists that before routing.
                    if (code != -1) {
                        token = null
                        saveSession()
                    }
                }
                ensureAuthenticated(activity)
            }
        }))
    }

    /**
     * Opens the main screen after pinging the app when a token is stored,
     * otherwise displays the login screen.
     */
    fun ensureAuthenticated(activity: Activity) {
        // The token is not validated here: MainActivity opens whatever pingApp reports, and the
        // reply only sets AuthManager.loggedIn.
        if (token != null) {
            // When called from MainActivity with a token, nothing happens.
            if (activity !is MainActivity) {
                val accountApi = ApiClient.accountService
                val service = accountApi.retrofit.create(AccountApi.AccountService::class.java)
                val call = service.pingApp("SQUIRT_SOCCER")
                call.enqueue(PingAppCallback(accountApi) { loggedIn, response, error ->
                    AuthManager.loggedIn = loggedIn
                    activity.startActivity(Intent(activity, MainActivity::class.java))
                    activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                    activity.finish()
                })
            }
        } else {
            // Both checks prevent opening a second login screen while one is already shown.
            if (activity !is AuthActivity && !AuthActivity.instanceActive) {
                activity.startActivity(Intent(activity, AuthActivity::class.java))
                activity.overridePendingTransition(
                    android.R.anim.fade_in,
                    android.R.anim.fade_out
                )
                // Finishing the caller removes it from the back stack, so Back does not return to
                // it.
                activity.finish()
            }
        }
    }
}
