package com.qualelia.footballsession.view.auth_screen

import app.auth.screen.EmailEntryFragment
import app.data.adapter.ActivityFragmentCallbacks
import app.data.adapter.FragmentNavigator
import android.os.Bundle
import android.view.KeyEvent
import com.footballsessions.squirtsoccer.android.R
import d.b.k.g_2
import d.l.d.q

class AuthActivity : g_2() {
    companion object {
        // Set while an instance is started; another instance started meanwhile finishes itself
        @JvmField
        var instanceActive = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)

        FragmentNavigator.showFragment(this, EmailEntryFragment())
    }

    override fun onDestroy() {
        super.onDestroy()
        g().m.a(ActivityFragmentCallbacks(this))
    }

    override fun onStart() {
        super.onStart()
        if (instanceActive) finish()
        instanceActive = true
        g().m.a_5.add(
            q.a_2(
                ActivityFragmentCallbacks(this),
                false
            )
        )
    }

    override fun onStop() {
        super.onStop()
        instanceActive = false
    }

    override fun onKeyDown(
        keyCode: Int, event: KeyEvent?
    ): Boolean { return false }
}
