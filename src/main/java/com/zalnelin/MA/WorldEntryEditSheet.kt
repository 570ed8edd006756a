/*
 * Binds six values at construction and takes the one remaining argument, a LinearLayout, at call
 * time before delegating to MainActivity.worldEntryEditSheet.
 */
package com.zalnelin.MA

import android.widget.LinearLayout
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class WorldEntryEditSheet(
    private val book: JSONObject,
    private val activity: MainActivity,
    private val title: String,
    private val file: File,
    private val entries: JSONArray,
    private val index: Int
) : Function1<LinearLayout, Any?> {
    /**
     * The runtime layout goes last, after the stored values, and the Unit return narrows the
     * declared Any? result.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.worldEntryEditSheet(book, activity, title, file, entries, index, layout)
}
