/*
 * Writes a saturation seek bar's position into slot 1 of a shared HSV array, then calls
 * updateColor.
 */
package com.zalnelin.MA

import android.widget.SeekBar

class ColorEditorSaturationListener(private val hsv: FloatArray) : SeekBar.OnSeekBarChangeListener {
    /**
     * This must be assigned before the first progress change, or the lateinit read throws.
     */
    lateinit var updateColor: () -> Unit
    /**
     * Progress is divided by 100, so 50 becomes 0.5.
     */
    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) { hsv[1] = value / 100f; updateColor() }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
