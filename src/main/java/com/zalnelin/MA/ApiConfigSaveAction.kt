/*
 * Wraps MainActivity.saveApiConfig as a no-argument function. A button or sheet can then run the
 * save later, with the preferences, the four input fields, the activity and the configs object all
 * bound at construction.
 */
package com.zalnelin.MA

import android.widget.EditText
import org.json.JSONObject

class ApiConfigSaveAction(
    private val prefs: JSONObject,
    private val nameInput: EditText,
    private val urlInput: EditText,
    private val keyInput: EditText,
    private val modelInput: EditText,
    private val activity: MainActivity,
    private val configs: JSONObject
) : Function0<Unit> {
    /**
     * The inputs are held as EditText views, so saveApiConfig reads their current text when invoked,
     * not at creation.
     */
    override fun invoke(): Unit = MainActivity.saveApiConfig(prefs, nameInput, urlInput, keyInput, modelInput, activity, configs)
}
