package com.zalnelin.MA

import android.widget.LinearLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class MainActivityLambda359(
    private val settings: JSONObject,
    private val activity: MainActivity,
    private val label: String,
    private val file: File,
    private val items: JSONArray,
    private val index: Int
) : Function1<LinearLayout, Any?> {
    /**
     * The caller's layout goes last. index is fixed as an Int when this object is created.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.lambda359(settings, activity, label, file, items, index, layout)
}
