/*
 * Writes a value seek bar's position into slot 2 of a shared HSV array, then calls updateColor.
 */
package com.zalnelin.MA

import android.widget.SeekBar

class ColorEditorValueListener(private val hsv: FloatArray) : SeekBar.OnSeekBarChangeListener {
    /**
     * This must be assigned before the first progress change, or the lateinit read throws.
     */
    lateinit var updateColor: () -> Unit
    /**
     * Progress is divided by 100, so 75 becomes 0.75.
     */
    override fun onProgressChanged(seekBar: SeekBar, value: Int, fromUser: Boolean) { hsv[2] = value / 100f; updateColor() }
    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}
}
