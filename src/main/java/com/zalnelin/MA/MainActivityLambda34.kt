package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MainActivityLambda34(
    private val settings: JSONObject,
    private val nameInput: EditText,
    private val valueInput: EditText,
    private val activity: MainActivity,
    private val file: File,
    private val items: JSONArray
) : Function0<Unit> {
    /**
     * The EditTexts are held as views, so their text is read when this runs, not when built.
     */
    override fun invoke(): Unit = MainActivity.lambda34(settings, nameInput, valueInput, activity, file, items)
}
