package com.zalnelin.MA

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class MainActivityLambda141(
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val items: JSONArray,
    private val defaults: JSONObject,
    private val index: Int,
    private val flag: Boolean
) : Function1<LinearLayout, Any?> {
    /**
     * The caller's layout is passed last, after the captured state, to match the parameter order
     * of MainActivity.lambda141.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.lambda141(activity, settings, items, defaults, index, flag, layout)
}
