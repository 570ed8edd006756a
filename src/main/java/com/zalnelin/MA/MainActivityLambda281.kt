package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import org.json.JSONObject

class MainActivityLambda281(
    private val enabled: Boolean,
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val nameInput: EditText,
    private val valueInput: EditText,
    private val key: String,
    private val index: Int,
    private val file: File,
    private val defaults: JSONObject
) : Function0<Unit> {
    /**
     * index is an Int captured by value when this object is built, and later changes elsewhere
     * never update it.
     */
    override fun invoke(): Unit = MainActivity.lambda281(enabled, activity, settings, nameInput, valueInput, key, index, file, defaults)
}
