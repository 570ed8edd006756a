/*
 * Defers adding a preset prompt until the callback runs. Each invocation forwards the captured
 * views, counter, file and order object to MainActivity.addPresetPrompt.
 */
package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import kotlin.jvm.internal.Ref
import org.json.JSONObject

/**
 * Only the EditText references are stored, so any text addPresetPrompt reads is the text present
 * when the callback runs.
 */
class PresetPromptAddAction(
    private val activity: MainActivity,
    private val preset: JSONObject,
    private val nameInput: EditText,
    private val contentInput: EditText,
    private val counter: Ref.IntRef,
    private val file: File,
    private val order: JSONObject
) : Function0<Unit> {
    /**
     * counter is a shared IntRef, so changes addPresetPrompt makes persist between invocations and are
     * visible to its creator.
     */
    override fun invoke(): Unit = MainActivity.addPresetPrompt(activity, preset, nameInput, contentInput, counter, file, order)
}
