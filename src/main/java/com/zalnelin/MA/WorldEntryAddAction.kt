/*
 * Wraps six captured values in a no-argument callback that, when invoked, forwards them unchanged
 * to MainActivity.addWorldEntry.
 */
package com.zalnelin.MA

import android.widget.EditText
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class WorldEntryAddAction(
    private val book: JSONObject,
    private val keysInput: EditText,
    private val contentInput: EditText,
    private val activity: MainActivity,
    private val file: File,
    private val entries: JSONArray
) : Function0<Unit> {
    /**
     * The EditText references themselves are passed, not their text at construction time.
     */
    override fun invoke(): Unit = MainActivity.addWorldEntry(book, keysInput, contentInput, activity, file, entries)
}
