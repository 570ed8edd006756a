package com.zalnelin.MA

import android.widget.LinearLayout
import org.json.JSONObject

class DetailRowsSheet(
    private val activity: MainActivity,
    private val title: String,
    private val record: JSONObject,
    private val note: String,
    private val values: LinkedHashMap<String, Any?>
) : Function1<LinearLayout, Any?> {
    /**
     * values is a LinkedHashMap, so any iteration over it in detailRowsSheet follows insertion order.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.detailRowsSheet(activity, title, record, note, values, layout)
}
