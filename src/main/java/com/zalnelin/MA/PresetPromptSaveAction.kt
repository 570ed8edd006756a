/*
 * Bundles nine values captured at construction into a no-argument callback that, when invoked,
 * forwards them unchanged and in constructor order to MainActivity.savePresetPrompt.
 */
package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import org.json.JSONObject

class PresetPromptSaveAction(
    private val marker: Boolean,
    private val activity: MainActivity,
    private val preset: JSONObject,
    private val nameInput: EditText,
    private val contentInput: EditText,
    private val role: String,
    private val index: Int,
    private val file: File,
    private val prompt: JSONObject
) : Function0<Unit> {
    /**
     * Nothing is computed here; every call passes the same stored references.
     */
    override fun invoke(): Unit = MainActivity.savePresetPrompt(marker, activity, preset, nameInput, contentInput, role, index, file, prompt)
}
