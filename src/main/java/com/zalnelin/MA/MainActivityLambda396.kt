package com.zalnelin.MA

import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject

class MainActivityLambda396(
    private val label: String,
    private val settings: JSONObject,
    private val defaults: JSONObject,
    private val activity: MainActivity,
    private val file: File
) : Function1<LinearLayout, Any?> {
    /**
     * The caller's layout is appended last, after the label, both JSON objects, the activity and
     * the file.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.lambda396(label, settings, defaults, activity, file, layout)
}
