/*
 * Removes the given view from a ViewGroupOverlay when the animator it listens to ends or is
 * cancelled.
 */
package com.obteren.bluehour.location

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.View
import android.view.ViewGroupOverlay

class OverlayRemover(private val overlay: ViewGroupOverlay, private val view: View) : AnimatorListenerAdapter() {

    override fun onAnimationEnd(animator: Animator) {
        overlay.remove(view)
    }

}
