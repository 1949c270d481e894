package app.data.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.footballsessions.squirtsoccer.android.R

/**
 * Runs the fragment transactions of both activities on their fragment container.
 * Each screen but the root goes on the back stack under its class name.
 */
object FragmentNavigator {

    // back stack tags to pop when the main screen resumes
    val pendingTags: MutableList<String> = mutableListOf()

    /**
     * Same as replaceFragment: the new screen takes the container and joins the back stack.
     */
    fun showFragment(activity: FragmentActivity, fragment: Fragment) {
        replaceFragment(activity, fragment)
    }

    fun navigate(activity: FragmentActivity, fragment: Fragment) {
        replaceFragment(activity, fragment)
    }

    fun navigate(activity: FragmentActivity, fragment: Fragment, source: Fragment) {
        replaceFragment(activity, fragment, source)
    }

    /**
     * The back stack entry is named by class, so popping by name finds the latest screen of that
     * class.
     */
    fun replaceFragment(activity: FragmentActivity, fragment: Fragment) {
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    // keeps the source under the new screen, hidden
    fun replaceFragment(activity: FragmentActivity, fragment: Fragment, source: Fragment) {
        // The source stays added, keeping its view and state; it learns of its return through
        // onHiddenChanged.
        activity.supportFragmentManager.beginTransaction()
            .hide(source)
            .add(R.id.fragment_container, fragment)
            .addToBackStack(fragment.javaClass.name)
            .commit()
    }

    // the root screen, not on the back stack
    fun addFragment(activity: FragmentActivity, fragment: Fragment) {
        // No back stack entry, so back cannot undo it.
        activity.supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    // back to the root screen; a screen added over the stack (PIN entry) goes too
    fun clearBackStack(fm: FragmentManager?) {
        val top = fm?.findFragmentById(R.id.fragment_container) ?: return
        // A null name with POP_BACK_STACK_INCLUSIVE empties the whole stack. The immediate pop
        // lets the next line see the result.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        // The top was found before popping. If it is still added while others remain, it was added
        // outside the stack.
        if (top.isAdded && fm.fragments.size > 1) fm.beginTransaction().remove(top).commit()
    }
}
