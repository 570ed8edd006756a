/*
 * Starts the welcome mark's motion when its view attaches to a window, and stops it on detach.
 */
package com.zalnelin.MA

import android.animation.ValueAnimator
import android.view.View
import android.widget.ImageView

class WelcomeMarkAttachListener(
    private val welcomeMark: ImageView,
    private val useFloatingMotion: Boolean,
    private val floatAnimator: ValueAnimator,
    private val breathAnimator: ValueAnimator,
) : View.OnAttachStateChangeListener {

    override fun onViewAttachedToWindow(v: View) =
        welcomeMarkStartMotion(welcomeMark, useFloatingMotion, floatAnimator, breathAnimator)

    override fun onViewDetachedFromWindow(v: View) {
        // Both animators are cancelled and scale and offset are reset, so the mark is left at rest
        // and a later attach starts from a neutral pose.
        breathAnimator.cancel()
        floatAnimator.cancel()
        welcomeMark.scaleX = 1f
        welcomeMark.scaleY = 1f
        welcomeMark.translationY = 0f
    }
}
