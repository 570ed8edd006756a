/*
 * Ties one settings slider to one preference key. Each move stores the value, updates the caption
 * and restyles a preview text from the current preferences. The preferences are persisted once the
 * touch drag ends.
 */
package com.zalnelin.MA

import android.widget.SeekBar
import android.widget.TextView

class SettingsSliderListener(
    private val owner: MainActivity,
    private val key: String,
    private val min: Int,
    private val caption: TextView,
    private val title: String,
    private val preview: TextView,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Progress is offset by min, so min 10 with progress 7 stores 17.
        val value = min + progress
        owner.prefs.put(key, value)
        caption.text = "$title · $value"
        // All five style values are read again from prefs, so the preview shows every setting, not
        // just this key; a missing key uses the default shown.
        preview.setTextSize(owner.prefs.optInt("fontSize", 17).toFloat())
        preview.setLineSpacing(owner.dp(owner.prefs.optInt("lineSpace", 5)).toFloat(), 1f)
        preview.background = owner.panel(owner.prefs.optInt("radius", 18), owner.blend(owner.surface, owner.accent))
        owner.dp(owner.prefs.optInt("padding", 14)).let { preview.setPadding(it, it, it, it) }
        preview.elevation = owner.dp(owner.prefs.optInt("shadow", 1)).toFloat()
    }
    override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
    /**
     * Saving on release writes once per drag instead of once per step.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar) = owner.persistPrefs()
}
