package com.obvalin.activities

import android.animation.ValueAnimator
import android.view.View

/**
 * Grows a bar of the earnings chart: each animated value becomes the bar's height.
 */
class BarUpdateListener(private val view: View) : ValueAnimator.AnimatorUpdateListener {

    override fun onAnimationUpdate(animation: ValueAnimator) {
        view.layoutParams.height = animation.animatedValue as Int
        // Assigning the params back makes the view lay out again at the new height.
        view.layoutParams = view.layoutParams
    }
}
