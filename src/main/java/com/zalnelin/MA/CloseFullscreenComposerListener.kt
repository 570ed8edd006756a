/*
 * Runs the fullscreen composer's close step when its animation ends. It hands the drawer state,
 * the sheet, the activity and the refocus flag to closeFullscreenComposerFinish.
 */
package com.zalnelin.MA

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.widget.FrameLayout

class CloseFullscreenComposerListener(
    private val state: MainActivity.ComposerDrawerState,
    private val sheet: FrameLayout,
    private val owner: MainActivity,
    private val refocus: Boolean,
) : AnimatorListenerAdapter() {
    /**
     * Android also calls onAnimationEnd after a cancel, so the finish step runs either way.
     */
    override fun onAnimationEnd(animation: Animator) = closeFullscreenComposerFinish(state, sheet, owner, refocus)
}
