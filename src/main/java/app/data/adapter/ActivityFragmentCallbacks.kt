/*
 * Once registered with a fragment manager, reports every resumed fragment to ScreenTracker as a
 * screen view for the held activity.
 */
package app.data.adapter

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

class ActivityFragmentCallbacks(var activity: AppCompatActivity) : FragmentManager.FragmentLifecycleCallbacks() {
    override fun onFragmentResumed(fm: FragmentManager, f: Fragment) {
        ScreenTracker.logScreenView(activity, f)
    }
}
