/*
 * Wires the main activity's toolbar, drawer and navigation menu together. The constructor installs
 * the toolbar as the action bar, builds an ActionBarDrawerToggle, and registers itself for menu
 * selections and back-stack changes. After that, back-stack depth or setBackEnabled drives
 * animateToggle, which morphs the hamburger into a back arrow and sends toolbar clicks to the
 * activity's back handling. handleBackPressed lets the activity consume back presses one step at a
 * time. Menu items open fragments through FragmentNavigator or start logout. setBackEnabled writes
 * backEnabled and handleBackPressed reads it.
 */
package app.data.adapter

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.FragmentManager
import app.auth.AuthManager
import app.data.ApiClient
import app.data.LogoutCallback
import app.data.UserManager
import app.documents.AboutFragment
import app.documents.DeviceListFragment
import app.documents.ProfileEditFragment
import app.documents.ResourceListFragment
import app.documents.TermsFragment
import app.purchase.FreeUserFragment
import app.purchase.PurchaseListFragment
import app.ui.main.HomeFragment
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.navigation.NavigationView
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.CustomToolbar
import androidx.appcompat.app.ActionBarDrawerToggle

class NavigationDrawerController(private val activity: MainActivity,
                                 private val homeFragment: HomeFragment,
                                 private val navigationView: NavigationView,
                                 private val drawerLayout: DrawerLayout,
                                 private val toolbar: CustomToolbar?) : FragmentManager.OnBackStackChangedListener, NavigationView.OnNavigationItemSelectedListener {

    private val drawerToggle: ActionBarDrawerToggle
    private var backEnabled = false

    init {

        activity.setSupportActionBar(toolbar)

        val actionBar = activity.supportActionBar

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        val toggle = ActionBarDrawerToggle(
            activity, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)

        // syncState matches the icon to the drawer's current open or closed state, and adding the
        // toggle as a drawer listener lets the icon follow user drags.
        toggle.syncState()
        drawerLayout.addDrawerListener(toggle)

        drawerToggle = toggle

        navigationView.setNavigationItemSelectedListener(this)
        activity.supportFragmentManager.addOnBackStackChangedListener(this)

        val purchase = navigationView.menu.findItem(R.id.navigation_purchase)
        purchase.isVisible = !(AuthManager.hidePurchase)

        // Update the Toggle Button
        var drawerArrow = activity.resources.getDrawable(R.drawable.ic_arrow_back, null)

        val colorWhite = activity.resources.getColor(R.color.colorHeaderText, null)

        // The same header color tints both the animated hamburger/arrow and the static back arrow
        // shown once the drawer indicator is disabled, so the swap at the end of animateToggle
        // shows no color jump.
        drawerToggle.drawerArrowDrawable.color = colorWhite

        drawerArrow?.colorFilter = PorterDuffColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP)

        drawerToggle.setHomeAsUpIndicator(drawerArrow)

    }

    override fun onBackStackChanged() {
        val fm = activity.supportFragmentManager

        // Any entry on the back stack shows the back arrow, and popping back to an empty stack
        // (count 0) restores the hamburger.
        animateToggle(fm.backStackEntryCount > 0)
    }

    /**
     * Animates the toggle's slide offset over 400 ms with deceleration: 0 to 1 morphs the
     * hamburger into an arrow, and 1 to 0 morphs it back.
     */
    fun animateToggle(showBackArrow: Boolean) {

        // Hiding while the drawer indicator is already on means the hamburger is already showing,
        // so nothing is animated.
        if (!showBackArrow && drawerToggle.isDrawerIndicatorEnabled) {
            return
        }

        // While entries are on the back stack the toggle acts as a back button
        if (showBackArrow) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerToggle.isDrawerIndicatorEnabled = false
            }
            // ActionBarDrawerToggle only routes navigation-icon clicks here while its drawer
            // indicator is disabled, so the arrow acts as back instead of opening the drawer.
            drawerToggle.toolbarNavigationClickListener = object : View.OnClickListener {

                override fun onClick(v: View) {
                    activity.onBackPressed()
                }
            }
        }

        val offset = if (showBackArrow) floatArrayOf(0f, 1f) else floatArrayOf(1f, 0f)

        val valueAnimator = ValueAnimator.ofFloat(*offset)
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = 400
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            drawerToggle.onDrawerSlide(drawerLayout, value)

            // When hiding, the indicator is turned back on at the first frame so that the
            // reversing morph is visible.
            if (!showBackArrow) {
                drawerToggle.isDrawerIndicatorEnabled = true
            }
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                // When showing, the indicator is switched off only after the morph reaches the
                // arrow, which swaps in the tinted ic_arrow_back set as the home-as-up indicator.
                if (showBackArrow) {
                    drawerToggle.isDrawerIndicatorEnabled = false
                }
            }
        })
        valueAnimator.start()

    }

    // back closes the drawer, then the search, then steps back in the guidance page
    fun handleBackPressed(): Boolean {
        // Returns true when one step consumed the press, and false lets the caller run its default
        // back handling. Web history is only walked while backEnabled is set by
        // setBackEnabled(true).
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START)
            return true
        }
        val search = activity.searchHelper
        if (search.searchView.visibility == View.VISIBLE && !search.searchView.isIconified) {
            // Clears the query without submitting it, then collapses and hides the search view so
            // the title shows again in its place.
            search.searchView.setQuery("", false)
            search.searchView.isIconified = true
            search.searchView.visibility = View.GONE
            search.titleView.visibility = View.VISIBLE
            return true
        }
        if (backEnabled && homeFragment.guidanceFragment.webView.canGoBack()) {
            homeFragment.guidanceFragment.webView.goBack()
            return true
        }
        return false
    }

    /**
     * Stores the flag that handleBackPressed reads and animates the toggle to match: an arrow for
     * true, the hamburger for false.
     */
    fun setBackEnabled(enabled: Boolean) {
        backEnabled = enabled
        animateToggle(enabled)
    }

    /**
     * Both terms entries reuse TermsFragment and differ only in the bundled asset page they load.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {

        when (item.itemId) {
            R.id.navigation_profile -> FragmentNavigator.showFragment(activity, ProfileEditFragment())
            R.id.navigation_terms_and_condition -> {
                val terms = TermsFragment()
                terms.url =  "file:///android_asset/bootstrap-4.3.1-dist/TOUA.html"
                FragmentNavigator.showFragment(activity, terms)
            }
            R.id.navigation_privacy -> {
                val terms = TermsFragment()
                terms.url =  "file:///android_asset/bootstrap-4.3.1-dist/OPP.html"
                FragmentNavigator.showFragment(activity, terms)
            }
            R.id.navigation_purchase -> {
                // Free users get FreeUserFragment instead of the purchase list.
                if (AuthManager.isFreeUser()) { // Free user
                    FragmentNavigator.showFragment(activity, FreeUserFragment())
                } else
                    FragmentNavigator.showFragment(activity, PurchaseListFragment())
            }
            R.id.navigation_resources -> FragmentNavigator.showFragment(activity, ResourceListFragment())

            R.id.navigation_devices -> {
                FragmentNavigator.showFragment(activity, DeviceListFragment())
            }

            R.id.navigation_about -> FragmentNavigator.showFragment(activity, AboutFragment())

            R.id.navigation_logout -> {
                // Logout asks the account service to log out the stored app id, and LogoutCallback
                // gets the activity to handle the result.
                ApiClient.accountService.logoutDevice(UserManager.appId!!, LogoutCallback(activity))
            }

        }

        // The drawer closes after every item, logout included. Returning false keeps
        // NavigationView from marking the tapped item as selected.
        drawerLayout.closeDrawer(GravityCompat.START)
        return false
    }

}
