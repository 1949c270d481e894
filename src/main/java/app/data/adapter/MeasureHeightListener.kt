package app.data.adapter

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver

/* Once the view is laid out, caches its wrap-content height for the
     * given position and collapses the view to 0.
     */
    class MeasureHeightListener(private val state: ExpandableState, private val position: Int, private val view: View) :
        ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {

            // Set our view to wrap content.  Then set it back
            // to 0 (collapsed) and request another layout.
            view.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            // Removed first so the requestLayout below does not call this listener again.
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)

            // Cache the height
            view.measure(View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED)
            state.measuredHeights.put(position, view.measuredHeight)
            // The view starts collapsed at 0; the cached height is the expanded size.
            view.layoutParams.height = 0
            view.requestLayout()
        }
    }
