package com.zalnelin.MA

import android.widget.CompoundButton
import android.widget.Switch
import java.io.File
import org.json.JSONObject

class MainActivityLambda276(
    private val enabled: Boolean,
    private val toggle: Switch,
    private val flag: Boolean,
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val defaults: JSONObject,
    private val key: String,
    private val file: File
) : CompoundButton.OnCheckedChangeListener {
    /**
     * Runs on every check change. enabled and flag are both Booleans, so swapping them in this
     * call would still compile, silently.
     */
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean): Unit = MainActivity.lambda276(enabled, toggle, flag, activity, settings, defaults, key, file, button, isChecked)
}
