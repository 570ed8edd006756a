package com.zalnelin.MA

import android.widget.LinearLayout
import org.json.JSONArray
import org.json.JSONObject

class WorldEntryFieldsSheet(
    private val activity: MainActivity,
    private val book: JSONObject,
    private val entries: JSONArray,
    private val entry: JSONObject,
    private val index: Int,
    private val readOnly: Boolean
) : Function1<LinearLayout, Any?> {
    /**
     * The caller's layout is passed last, after the captured state, to match the parameter order
     * of MainActivity.worldEntryFieldsSheet.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.worldEntryFieldsSheet(activity, book, entries, entry, index, readOnly, layout)
}
