package com.zalnelin.MA

import android.widget.LinearLayout
import java.io.File
import org.json.JSONObject

class PresetPromptEditSheet(
    private val identifier: String,
    private val preset: JSONObject,
    private val prompt: JSONObject,
    private val activity: MainActivity,
    private val file: File
) : Function1<LinearLayout, Any?> {
    /**
     * The caller's layout is appended last, after the identifier, both JSON objects, the activity and
     * the file.
     */
    override fun invoke(layout: LinearLayout): Unit = MainActivity.presetPromptEditSheet(identifier, preset, prompt, activity, file, layout)
}
