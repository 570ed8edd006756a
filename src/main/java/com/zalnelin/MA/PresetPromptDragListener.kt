package com.zalnelin.MA

import android.view.DragEvent
import android.view.View
import java.io.File
import org.json.JSONObject

class PresetPromptDragListener(
    private val identifier: String,
    private val items: MutableList<JSONObject>,
    private val locked: Boolean,
    private val activity: MainActivity,
    private val preset: JSONObject,
    private val order: JSONObject,
    private val file: File
) : View.OnDragListener {
    /**
     * The framework receives presetPromptDragged's Boolean. On a drag-start event, false stops further drag
     * events reaching this view.
     */
    override fun onDrag(view: View, event: DragEvent): Boolean = MainActivity.presetPromptDragged(identifier, items, locked, activity, preset, order, file, view, event)
}
