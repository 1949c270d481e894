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
import d.b.k.c_2
import d.b.k.j_2
import d.b.k.q
import d.b.k.t

class NavigationDrawerController(private val activity: MainActivity,
                                 private val homeFragment: HomeFragment,
                                 private val navigationView: NavigationView,
                                 private val drawerLayout: DrawerLayout,
                                 private val toolbar: CustomToolbar?) : FragmentManager.OnBackStackChangedListener, NavigationView.OnNavigationItemSelectedListener {

    private val drawerToggle: c_2

    init {

        val delegate: j_2 = activity.i() as j_2
        if (delegate.d_4 is Activity) {
            delegate.k()
            val ab = delegate.i
            if (ab is t) {
                throw IllegalStateException(
                        "This Activity already has an action bar supplied by the window decor. Do not request Window.FEATURE_SUPPORT_ACTION_BAR and set windowActionBar to false in your theme to use a Toolbar instead.")
            }
            delegate.j = null
            if (ab != null) {
                ab.f()
            }
            if (toolbar != null) {
                val tbab = q(toolbar, if (delegate.d_4 is Activity) (delegate.d_4 as Activity).title else delegate.k, delegate.g)
                delegate.i = tbab
                delegate.f.setCallback(tbab.c)
            } else {
                delegate.i = null
                delegate.f.setCallback(delegate.g)
            }
            delegate.b()
        }

        val actionBar = activity.j()

        if (actionBar != null) {
            actionBar.c(true)
        }

        val toggle = c_2(
            activity, drawerLayout, toolbar, R.string.navigation_drawer_open,
            R.string.navigation_drawer_close)

        if (drawerLayout.d(8388611)) {
            toggle.a(1.0f)
        } else {
            toggle.a(0.0f)
        }

        if (toggle.f) {
            toggle.a(toggle.c, if (toggle.b.d(GravityCompat.START)) toggle.h else toggle.g)
        }

        drawerToggle = toggle

        navigationView.setNavigationItemSelectedListener(this)
        val fm = activity.g()
        if (fm.j == null) {
            fm.j = ArrayList<FragmentManager.OnBackStackChangedListener>()
        }
        fm.j.add(this)

        val purchase = navigationView.menu.findItem(R.id.navigation_purchase)
        purchase.isVisible = !(AuthManager.hidePurchase)

        // Update the Toggle Button
        var drawerArrow = activity.resources.getDrawable(R.drawable.ic_arrow_back, null)

        val colorWhite = activity.resources.getColor(R.color.colorHeaderText, null)

        if (colorWhite != drawerToggle.c.a_5.color) {
            drawerToggle.c.a_5.color = colorWhite
            drawerToggle.c.invalidateSelf()
        }

        drawerArrow?.colorFilter = PorterDuffColorFilter(colorWhite, PorterDuff.Mode.SRC_ATOP)

        if (drawerArrow == null)
            drawerToggle.e = drawerToggle.a.c()
        else
            drawerToggle.e = drawerArrow

        if (!drawerToggle.f)
            drawerToggle.a(drawerToggle.e, 0)

    }

    override fun onBackStackChanged() {
        val fm = activity.g()

        animateToggle(fm.g() > 0)
    }

    fun animateToggle(enterBlack: Boolean) {

        if (!enterBlack && drawerToggle.f) {
            return
        }

        // While entries are on the back stack the toggle acts as a back button
        if (enterBlack) {
            if (drawerLayout.d(GravityCompat.START)) {
                drawerToggle.a(false)
            }
            drawerToggle.i = object : View.OnClickListener {

                override fun onClick(v: View) {
                    activity.onBackPressed()
                }
            }
        }
        else
            drawerToggle.i = drawerToggle.i

        val offset = if (enterBlack) floatArrayOf(0f, 1f) else floatArrayOf(1f, 0f)

        val valueAnimator = ValueAnimator.ofFloat(*offset)
        valueAnimator.interpolator = DecelerateInterpolator()
        valueAnimator.duration = 400
        valueAnimator.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            drawerToggle.a(drawerLayout, value)

            if (!enterBlack) {
                drawerToggle.a(true)
            }
        }
        valueAnimator.addListener(object : AnimatorListenerAdapter() {

            override fun onAnimationEnd(animation: Animator) {
                if (enterBlack) {
                    drawerToggle.a(false)
                }
            }
        })
        valueAnimator.start()

    }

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
                ApiClient.accountService.logoutDevice(UserManager.appId!!, LogoutCallback(activity))
            }

        }

        drawerLayout.a(GravityCompat.START)
        return false
    }

}
