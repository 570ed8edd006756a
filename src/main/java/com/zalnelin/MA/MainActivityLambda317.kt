package com.zalnelin.MA

import android.widget.EditText
import org.json.JSONObject

class MainActivityLambda317(
    private val settings: JSONObject,
    private val nameInput: EditText,
    private val valueInput: EditText,
    private val titleInput: EditText,
    private val hintInput: EditText,
    private val activity: MainActivity,
    private val defaults: JSONObject
) : Function0<Unit> {
    /**
     * The inputs are held as EditText views, so lambda317 reads their current text when invoked,
     * not at creation.
     */
    override fun invoke(): Unit = MainActivity.lambda317(settings, nameInput, valueInput, titleInput, hintInput, activity, defaults)
}
