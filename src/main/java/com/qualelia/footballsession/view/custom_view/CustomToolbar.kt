/*
 * Toolbar that sends its title text and title color to a child TextView with id custom_title,
 * redrawing after each change.
 */
package com.qualelia.footballsession.view.custom_view

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.footballsessions.squirtsoccer.android.R

class CustomToolbar: Toolbar {
    constructor(context: Context) : super(context)

    override fun setTitle(title: CharSequence?) {
        // The custom_title view must already be inside this toolbar when this runs, or the lookup
        // yields null and the assignment fails.
        findViewById<TextView>(R.id.custom_title).text = title
        invalidate()
    }
    override fun setTitleTextColor(color: Int) {
        findViewById<TextView>(R.id.custom_title).setTextColor(color)
        invalidate()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet, defStyleAttrs: Int) : super(
        context, attrs, defStyleAttrs
    )
}
