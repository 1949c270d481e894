package com.qualelia.footballsession.view.auth_screen

import app.auth.screen.EmailEntryFragment
import app.data.adapter.ActivityFragmentCallbacks
import app.data.adapter.FragmentNavigator
import android.os.Bundle
import android.view.KeyEvent
import com.footballsessions.squirtsoccer.android.R
import androidx.appcompat.app.AppCompatActivity

class AuthActivity : AppCompatActivity() {
    companion object {
        // Set while an instance is started; another instance started meanwhile finishes itself
        @JvmField
        var instanceActive = false
    }

    // one callbacks instance, registered while started
    private val fragmentCallbacks = ActivityFragmentCallbacks(this)
    // set when this instance finished itself because another one was started: it leaves the flag to that one
    private var duplicate = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        FragmentNavigator.addFragment(this, EmailEntryFragment())
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onStart() {
        super.onStart()
        // Read before the flag is set below, so it records whether another instance was already
        // started.
        duplicate = instanceActive
        if (instanceActive) finish()
        instanceActive = true
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
    }

    override fun onStop() {
        super.onStop()
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
        // A duplicate leaves the flag set, because the instance that started first still owns it.
        if (!duplicate) instanceActive = false
    }

    /**
     * Returns false without calling super, so the activity's default key handling is skipped.
     */
    override fun onKeyDown(
        keyCode: Int, event: KeyEvent?
    ): Boolean { return false }
}
