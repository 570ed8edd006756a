/*
 * Pins the fullscreen composer sheet to fill its parent below the top inset once its open
 * animation finishes.
 */
package com.zalnelin.MA

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.view.Gravity
import android.widget.FrameLayout

class FullscreenComposerOpenEndListener(
    private val owner: MainActivity,
    private val sheet: GlassPanel,
    private val topInset: Int,
) : AnimatorListenerAdapter() {
    override fun onAnimationEnd(animation: Animator) {
        // Nothing changes if the activity's current layer is no longer this sheet, for example
        // when it was closed or replaced during the animation.
        if (owner.fullscreenComposerLayer !== sheet) return
        // -1 is MATCH_PARENT for both width and height, and the side margins are reset to 0.
        sheet.layoutParams = FrameLayout.LayoutParams(-1, -1, Gravity.TOP).apply {
            topMargin = topInset
            leftMargin = 0
            rightMargin = 0
        }
    }
}
