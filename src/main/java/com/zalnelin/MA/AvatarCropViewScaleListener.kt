/*
 * Turns pinch gestures from a ScaleGestureDetector into zoom changes on a
 * MainActivity.AvatarCropView. Each frame's scale factor multiplies the current zoom, and the
 * view's matrix is rebuilt straight away so the new zoom shows.
 */
package com.zalnelin.MA

import android.view.ScaleGestureDetector

class AvatarCropViewScaleListener(
    private val cropView: MainActivity.AvatarCropView
) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        // Zoom is clamped to 1..4, e.g. 3.5 × 1.5 = 5.25 becomes 4.
        cropView.zoom = (cropView.zoom * detector.scaleFactor).coerceIn(1f, 4f)
        // The matrix must be rebuilt after zoom changes or the view keeps the old scale.
        cropView.updateMatrix()
        // true marks the event handled, so the next scaleFactor is measured from this frame.
        return true
    }
}
