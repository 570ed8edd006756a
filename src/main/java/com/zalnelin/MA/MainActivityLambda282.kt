package com.zalnelin.MA

import android.view.DragEvent
import android.view.View
import java.io.File
import org.json.JSONObject

class MainActivityLambda282(
    private val action: String,
    private val items: MutableList<JSONObject>,
    private val flag: Boolean,
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val defaults: JSONObject,
    private val file: File
) : View.OnDragListener {
    /**
     * The framework receives lambda282's Boolean. On a drag-start event, false stops further drag
     * events reaching this view.
     */
    override fun onDrag(view: View, event: DragEvent): Boolean = MainActivity.lambda282(action, items, flag, activity, settings, defaults, file, view, event)
}
