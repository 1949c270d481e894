/*
 * Shows a horizontal row of ten white dots that bob up and down in a staggered wave. The dots and
 * their animators are built each time the view is attached. On detach, every animator is cancelled
 * and all children are removed, so the row is empty while detached and a later attach does not
 * double it.
 */
package com.qualelia.footballsession.view.custom_view

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.footballsessions.squirtsoccer.android.R
import kotlin.math.roundToInt

class WaveLoadingView : LinearLayout {
    private val animators: MutableList<ObjectAnimator> = ArrayList()

    init {
        orientation = HORIZONTAL
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        for (i in 1..10) {
            val textView = TextView(context)
            textView.setText(R.string.dot)
            textView.setTextColor(Color.WHITE)
            // The textSize setter takes sp, so on a density of 2.0 this sets 28 sp.
            textView.textSize = (14f * Resources.getSystem().displayMetrics.density).roundToInt().toFloat()
            addView(textView)

            // Each dot swings 20 px up and back through translationY, and translationX is held at
            // 0.
            val yAnimation = ObjectAnimator.ofPropertyValuesHolder(
                textView, PropertyValuesHolder.ofFloat(View.TRANSLATION_X, 0f),
                PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, -20f)
            )
            yAnimation.repeatCount = ValueAnimator.INFINITE
            yAnimation.repeatMode = ValueAnimator.REVERSE
            yAnimation.duration = 300
            // Start delays run from 100 to 1000 ms, 100 ms apart, against 300 ms swings, which
            // staggers the wave; the delay applies only to the first start.
            yAnimation.startDelay = (i * 100).toLong()
            yAnimation.start()
            animators.add(yAnimation)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        if (animators.isNotEmpty()) {
            for (animator in animators) {
                // Cancelling stops the infinite repeat so the animators do not outlive the removed
                // dots.
                animator.cancel()
                animator.removeAllListeners()
            }
        }
        // the next attach adds its dots and animators again
        animators.clear()
        removeAllViews()
    }
}
