package app.data.adapter

import android.animation.ValueAnimator
import android.view.View

/* This will get called every frame of the expand/collapse animator
     * giving us the animated value of the view's height.  Pass these values
     * through to the View's LayoutParams so our View will
     * mutate and be animated.
     */
    class HeightAnimationListener(private val state: ExpandableState, private val view: View, private val position: Int) :
        ValueAnimator.AnimatorUpdateListener {
        /**
         * Writing the height back through layoutParams makes the view relayout each frame.
         */
        override fun onAnimationUpdate(valueAnimator: ValueAnimator) {
            // Assumes the animator was built with ofInt; a float animator would throw
            // ClassCastException here.
            val animatedValue = valueAnimator.animatedValue as Int
            val layoutParams = view.layoutParams
            layoutParams.height = animatedValue
            view.layoutParams = layoutParams

            // Update the animation state for this item.
            state.animatedHeights.put(position, animatedValue)
        }
    }
