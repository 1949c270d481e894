/*
 * Maps fragments to analytics screen names and reports screen views. getScreenNameRes turns a
 * fragment into a string resource id, or -1 when the fragment type is not listed. logScreenView is
 * called from ActivityFragmentCallbacks on each fragment resume. It resolves that string, writes
 * it to Logcat and sets it as the current screen in Firebase Analytics.
 */
package app.data.adapter

import android.app.Activity
import android.util.Log
import androidx.fragment.app.Fragment
import app.auth.screen.AuthStatusFragment
import app.auth.screen.EmailEntryFragment
import app.auth.screen.NameEntryFragment
import app.auth.screen.PinEntryFragment
import app.auth.screen.TermsPolicyFragment
import app.documents.AboutFragment
import app.documents.DeviceListFragment
import app.documents.PdfFragment
import app.documents.ProfileEditFragment
import app.documents.ResourceListFragment
import app.documents.TermsFragment
import app.drills.screens.BookmarkedDrillsFragment
import app.drills.screens.DrillDetailFragment
import app.drills.screens.DrillListFragment
import app.drills.screens.PracticeFilterFragment
import app.drills.screens.SearchDrillsFragment
import app.purchase.PurchaseDetail
import app.purchase.PurchaseListFragment
import app.ui.main.GuidanceFragment
import app.ui.main.HomeFragment
import com.footballsessions.squirtsoccer.android.R
import com.google.firebase.analytics.FirebaseAnalytics

object ScreenTracker {

    /**
     * Fragments that map to -1 are skipped, with no log line and no analytics call. For mapped
     * ones, the screen class sent alongside the name is the fragment's fully qualified class name.
     */
    fun logScreenView(activity: Activity, fragment: Fragment) {
        if (getScreenNameRes(fragment) != -1) {
            Log.d("ANALYTIC-byFragment", activity.getString(ScreenTracker.getScreenNameRes(fragment)))
            FirebaseAnalytics.getInstance(activity).setCurrentScreen(
                activity,
                activity.getString(ScreenTracker.getScreenNameRes(fragment)),
                fragment.javaClass.name
            )
        }
    }

    fun getScreenNameRes(fragment: Fragment): Int {
        // Checks run from top to bottom and the first matching type wins, so a fragment that
        // subclasses a type listed earlier gets that earlier type's name. Any fragment not listed
        // falls through to -1, which logScreenView treats as "do not log".
        return when {
            fragment is EmailEntryFragment -> R.string.a_auth_signin
            fragment is AuthStatusFragment -> R.string.a_auth_status
            fragment is TermsPolicyFragment -> R.string.a_auth_terms
            fragment is NameEntryFragment -> R.string.a_auth_signup
            fragment is PinEntryFragment -> R.string.a_auth_pin
            fragment is HomeFragment -> R.string.a_home
            fragment is ProfileEditFragment -> R.string.a_profile
            fragment is ResourceListFragment -> R.string.a_resources
            fragment is PdfFragment -> R.string.a_resources_pdf
            fragment is TermsFragment -> R.string.a_terms
            fragment is AboutFragment -> R.string.a_about
            fragment is DeviceListFragment -> R.string.a_device
            fragment is PurchaseListFragment -> R.string.a_subscription_main
            fragment is PurchaseDetail -> R.string.a_subscription_detail
            fragment is GuidanceFragment -> R.string.a_guidance_main
            fragment is DrillDetailFragment -> R.string.a_practice_detail
            fragment is BookmarkedDrillsFragment -> R.string.a_practice_main
            fragment is PracticeFilterFragment -> R.string.a_practice_filter
            fragment is DrillListFragment -> R.string.a_practice_listing
            fragment is SearchDrillsFragment -> R.string.a_practice_search
            else -> -1
        }

    }

}
