/*
 * Builds the home screen from a three-page pager driven by a bottom navigation bar: drills, the
 * guidance web page and an upsell page. Bottom navigation choices set the pager position without
 * animation, and each page selection re-checks authentication, pings the device and logs a screen
 * view. Each resume clears the app cache, repeats those user checks, starts a media download,
 * requests the user profile, and asks billing to check the subscription for non-pro users. The
 * profile callback stores the returned profile and refreshes pro status.
 */
package app.ui.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import app.data.ApiClient
import app.data.DataDownloader
import app.data.DataLoader
import app.data.UserManager
import app.data.adapter.ScreenTracker
import app.auth.AuthManager
import app.drills.screens.DrillListFragment
import app.upsell.UpsellFragment
import com.footballsessions.squirtsoccer.android.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.qualelia.footballsession.model.Profile
import com.qualelia.footballsession.view.App
import com.qualelia.footballsession.view.MainActivity
import com.qualelia.footballsession.view.custom_view.CustomViewPager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager

/**
 * A [Fragment] for the home screen.
 *
 * The fragment contains three nested fragments that are shown within the pager
 * @see DrillListFragment
 * @see GuidanceFragment
 * @see UpsellFragment
 */
class HomeFragment : Fragment() {

    /**
     * A single instance is kept and returned for page 1, whereas the other pages are constructed
     * anew on each getItem call.
     */
    var guidanceFragment = GuidanceFragment()
    lateinit var mainActivity: MainActivity

    /**
     * Pager view
     *
     * The pages are selected using the [BottomNavigationView].
     */
    lateinit var pager: CustomViewPager
    private lateinit var pagerAdapter: HomePagerAdapter

    override fun onResume() {
        super.onResume()
        App.cache?.clear()
        UserManager.ensureAuthenticated(mainActivity)
        UserManager.pingDevice(mainActivity)
        // The final false argument is passed straight to DataDownloader, with DataLoader as the
        // receiver of the download.
        DataDownloader.downloadMedia("datas_squirt_v001.json", DataLoader, false)
        // The answer arrives later in ProfileCallback; a failure is ignored there.
        ApiClient.teamService.getProfile(ProfileCallback())
        if (!AuthManager.isProUser()) {
            mainActivity.billingManager.checkSubscription()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.f_home, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mainActivity = activity as MainActivity

        // Set up the pager and its child fragments
        pager = view.findViewById(R.id.main_pager)
        // Child fragment manager, so the pages belong to this fragment and are removed with its
        // view.
        pagerAdapter = HomePagerAdapter(childFragmentManager)
        pager.adapter = pagerAdapter

        pager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(position: Int) {
                UserManager.ensureAuthenticated(mainActivity)
                UserManager.pingDevice(mainActivity)
                // getItem is called again here only to name the screen, which for pages 0 and 2
                // builds a new fragment instance apart from the one shown.
                ScreenTracker.logScreenView(mainActivity, pagerAdapter.getItem(position))
            }

            override fun onPageScrollStateChanged(state: Int) { }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) { }
        })

        // Set up the bottom navigation
        val navigationView: BottomNavigationView = view.findViewById(R.id.nav_view)
        navigationView.setOnNavigationItemSelectedListener(navigationListener)
        // Selecting an item in code triggers navigationListener, so the pager starts on page 0.
        navigationView.selectedItemId = R.id.navigation_practice

        // Check the pro status unless that was done already
        if (!AuthManager.statusChecked) {
            if (AuthManager.isProUser()) {
                AuthManager.refreshStatus()
            } else {
                mainActivity.billingManager.checkSubscription()
            }
        }
    }

    /**
     * Pager adapter.
     *
     * This class provides the home fragments shown in the pager
     */
    inner class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        /**
         * Must match the three positions handled in getItem and navigationListener.
         */
        override fun getCount() = 3

        override fun getItem(i: Int): Fragment {
            return  when (i) {
                0 -> DrillListFragment()
                1 -> guidanceFragment
                else -> UpsellFragment()
            }
        }
    }

    /**
     * Navigation listener.
     *
     * Switches the pager to the page of the selected bottom navigation item
     */
    private val navigationListener = BottomNavigationView.OnNavigationItemSelectedListener {
        when (it.itemId) {
            R.id.navigation_practice -> {
                pager.setCurrentItem(0, false)
                true
            }
            R.id.navigation_guidance -> {
                pager.setCurrentItem(1, false)
                true
            }
            R.id.navigation_discover -> {
                pager.setCurrentItem(2, false)
                true
            }
            else -> false
        }
    }

    /**
     * Profile callback.
     *
     * Handles loading the profile of the user from the backend
     */
    class ProfileCallback : ApiClient.ResultHandler<Profile>() {
        /**
         * A null result on success keeps the current profile, but the pro status refresh still
         * runs; the message argument is not used.
         */
        override fun resultItem(success: Boolean, message: String?, result: Profile?) {
            if (success) {
                if (result != null) {
                    UserManager.profile = result
                }
                if (AuthManager.isProUser()) {
                    AuthManager.refreshStatus()
                }
            }
        }
    }
}
