/*
 * Binds one hex colour to a swatch view. A tap hands that colour, the shared hsv array, the hue
 * strip, both seek bars and the colour holder to MainActivity.colorSwatchClicked.
 */
package com.zalnelin.MA

import android.view.View
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

class ColorSwatchClickListener(
    private val hex: String,
    private val hsv: FloatArray,
    private val hueStrip: MainActivity.HueStripView,
    private val satBar: SeekBar,
    private val valBar: SeekBar,
    private val colorRef: Ref.ObjectRef<String>
) : View.OnClickListener {
    /**
     * hsv is the caller's array and colorRef a shared holder, so colorSwatchClicked's writes to either
     * reach the caller.
     */
    override fun onClick(view: View): Unit = MainActivity.colorSwatchClicked(hex, hsv, hueStrip, satBar, valBar, colorRef, view)
}
