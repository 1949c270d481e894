/*
 * Hides the keyboard each time the first visible row of a list changes during scrolling.
 */
package app.form.template

import android.app.Activity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.data.adapter.KeyboardUtils

/**
 * Hides the keyboard whenever the scrolled position of the list changes.
 */
class HeaderScrollListener internal constructor(var activity: Activity) : RecyclerView.OnScrollListener() {

    var lastPosition = 0

    override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(rv, dx, dy)
        // The list must use a LinearLayoutManager or a subclass, or this cast throws.
        val layoutManager = rv.layoutManager as LinearLayoutManager
        val position = layoutManager.findFirstVisibleItemPosition()
        // True whenever the first visible position differs from the one last seen.
        if (lastPosition > position || lastPosition < position) {
            KeyboardUtils.hideKeyboard(activity)
        }
        lastPosition = position
    }
}
