/*
 * Entry screen that either logs in from an opened link or waits briefly, then hands off to
 * UserManager.ensureAuthenticated.
 */
package com.qualelia.footballsession.view

import android.os.Bundle
import android.os.Handler
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.footballsessions.squirtsoccer.android.R
import app.data.ApiClient
import app.data.UserManager

class SplashActivity : AppCompatActivity() {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val data = intent.data

        // A link needs a host and at least one path segment. The first segment is sent as the
        // login pin; for example, the path /1234 gives the pin 1234.
        if (data != null && data.host != null && data.pathSegments.isNotEmpty()) {
            val host = data.host
            val pin = data.pathSegments[0]

            host?.let {
                ApiClient.accountService.login(pin, object : ApiClient.ResultHandler<Any>() {
                    override fun onIntResult(success: Boolean, message: String, statusCode: Int) {
                        // On failure the token is cleared and the message is shown, but
                        // ensureAuthenticated runs in both cases.
                        if (!success) {
                            UserManager.token = null
                            Toast.makeText(this@SplashActivity, message, Toast.LENGTH_SHORT).show()
                        }

                        UserManager.ensureAuthenticated(this@SplashActivity)
                    }
                })
            }
        }
        else {
            // Without a usable link, the splash screen shows for 2000 ms first.
            Handler().postDelayed({
                UserManager.ensureAuthenticated(this@SplashActivity)
            }, 2000)
        }
    }
}
