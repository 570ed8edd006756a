package com.zalnelin.MA

import android.widget.CompoundButton
import android.widget.Switch
import java.io.File
import org.json.JSONObject

class SettingSwitchListener(
    private val enabled: Boolean,
    private val toggle: Switch,
    private val inverted: Boolean,
    private val activity: MainActivity,
    private val target: JSONObject,
    private val document: JSONObject,
    private val key: String,
    private val file: File
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Runs on every check change. enabled and inverted are both Booleans, so swapping them in this
     * call would still compile, silently.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean): Unit = MainActivity.settingSwitched(enabled, toggle, inverted, activity, target, document, key, file, button, isChecked)
}
