package com.zalnelin.MA

import android.widget.LinearLayout
import org.json.JSONObject

class MainActivityLambda321(
    private val activity: MainActivity,
    private val first: String,
    private val settings: JSONObject,
    private val second: String,
    private val values: LinkedHashMap<String, Any?>
) : Function1<LinearLayout, Any?> {
    /**
     * values is a LinkedHashMap, so any iteration over it in lambda321 follows insertion order.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.lambda321(activity, first, settings, second, values, layout)
}
