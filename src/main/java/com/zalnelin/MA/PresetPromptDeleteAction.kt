/*
 * Defers deleting a preset prompt until the callback runs, then passes the captured values to
 * MainActivity.deletePresetPrompt.
 */
package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

/**
 * items is held by reference, so any change deletePresetPrompt makes to it is visible to the
 * list's owner.
 */
class PresetPromptDeleteAction(
    private val identifier: String,
    private val items: MutableList<JSONObject>,
    private val preset: JSONObject,
    private val activity: MainActivity,
    private val file: File
) : Function0<Unit> {
    /**
     * Takes no call-time arguments. The five captured values pass through unchanged.
     */
    override fun invoke(): Unit = MainActivity.deletePresetPrompt(identifier, items, preset, activity, file)
}
