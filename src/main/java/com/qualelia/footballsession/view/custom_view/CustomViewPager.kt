/*
 * ViewPager whose swiping is off until pagingEnabled is set to true; while it is off, the pager
 * neither steals touches from its children nor handles its own.
 */
package com.qualelia.footballsession.view.custom_view

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.viewpager.widget.ViewPager

class CustomViewPager (context: Context, attrs: AttributeSet): ViewPager(context, attrs) {
    var pagingEnabled: Boolean = false

    /**
     * Returning false leaves the whole gesture to the child views.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) super.onInterceptTouchEvent(ev) else false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent?): Boolean {
        return if (pagingEnabled) super.onTouchEvent(ev) else false
    }
}
