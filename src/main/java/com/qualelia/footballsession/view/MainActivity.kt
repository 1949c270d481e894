/*
 * Hosts the main screen. On creation it loads app data, the user profile and that user's practice
 * records, then adds the home fragment and wires up the drawer, search and billing helpers. Back
 * presses go to the drawer helper first. Fragment tags queued in FragmentNavigator.pendingTags are
 * popped on each resume. On each stop, while a token is set, the current practice is stamped with
 * the time and the records are saved.
 */
package com.qualelia.footballsession.view

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.navigation.NavigationView
import app.auth.AuthManager
import com.qualelia.footballsession.billing.BillingManager
import app.data.DataLoader
import app.data.RecordManager
import app.data.UserManager
import app.data.adapter.ActivityFragmentCallbacks
import app.data.adapter.FragmentNavigator
import app.data.adapter.MainBinding
import app.data.adapter.NavigationDrawerController
import app.ui.main.HomeFragment
import com.qualelia.footballsession.view.custom_view.CustomToolbar
import java.util.Calendar

class MainActivity : AppCompatActivity() {

    lateinit var toolbar: CustomToolbar
    private lateinit var searchView: SearchView
    private lateinit var drawerView: NavigationView
    private lateinit var drawerLayout: DrawerLayout

    lateinit var drawerHelper: NavigationDrawerController
    lateinit var searchHelper: MainBinding
    lateinit var billingManager: BillingManager
    private val fragmentCallbacks = ActivityFragmentCallbacks(this)

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onBackPressed() {
        // closes a visible practice listing or steps back in the guidance page when possible
        if (drawerHelper.handleBackPressed()) {
            return
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Load data from file:
        DataLoader.loadData()

        /*
         * Get user email as profile name
         * Get practice records from disk
         */
        UserManager.profileFileName = "profile_" + UserManager.profile.email + ".json"
        // The profile file name uses the email of the profile already in memory, so it must be set
        // before loadProfile. A null result keeps that in-memory profile.
        val loadedProfile = UserManager.loadProfile()
        if (loadedProfile != null) UserManager.profile = loadedProfile

        // This name is built after the possible profile swap above, so records come from a file
        // keyed by the loaded profile's email.
        RecordManager.fileName = "practices_" + UserManager.profile.email + ".json"
        RecordManager.practiceIds = RecordManager.storage.read(ArrayList()).toMutableSet()

        toolbar = findViewById(R.id.toolbar)
        searchView = findViewById(R.id.sv)

        drawerView = findViewById(R.id.drawer_view)
        drawerLayout = findViewById(R.id.drawer_layout)

        val homeFragment = HomeFragment()
        // The same homeFragment instance is passed to the drawer controller below.
        FragmentNavigator.addFragment(this, homeFragment)

        drawerHelper = NavigationDrawerController(
                this, homeFragment, drawerView, drawerLayout, toolbar)

        searchHelper = MainBinding(this, searchView)

        billingManager = BillingManager(this, AuthManager.listener)

        // register our callback handler
        supportFragmentManager.registerFragmentLifecycleCallbacks(fragmentCallbacks, false)
    }

    override fun onResume() {
        super.onResume()

        // pop the pending fragments from the back stack
        for (tag in FragmentNavigator.pendingTags){
            // An inclusive pop removes the tagged entry and every entry above it. The pops are
            // queued rather than run at once.
            supportFragmentManager.popBackStack(tag, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }

        // The list is cleared so that each pending tag is popped only once.
        FragmentNavigator.pendingTags.clear()
    }

    /**
     * Update the practice record since the app is going to be invisible and possibly even destroyed.
     */
    override fun onStop() {
        super.onStop()

        if (UserManager.token != null) {
            // Prefers the element of practiceIds that equals currentPractice, so the date lands on
            // the object held in the set. With no match, the date goes on currentPractice itself.
            val practiceRecord = RecordManager.practiceIds.find { it == RecordManager.currentPractice } ?: RecordManager.currentPractice
            val currentDate = Calendar.getInstance().time
            practiceRecord.date = currentDate

            // When the activity goes out of foreground, make sure to write to the file
            RecordManager.saveRecords()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        billingManager.destroy()

        // unregister the callback
        supportFragmentManager.unregisterFragmentLifecycleCallbacks(fragmentCallbacks)
    }

}
