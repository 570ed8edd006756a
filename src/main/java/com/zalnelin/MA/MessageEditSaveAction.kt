/*
 * Wraps saving an edited chat message as a callback that takes no arguments and forwards its six
 * captured values on every call.
 */
package com.zalnelin.MA

import android.widget.EditText
import org.json.JSONObject

/**
 * Implementing Function0<Unit> lets an instance be used wherever a () -> Unit is expected.
 */
class MessageEditSaveAction(
    private val activity: MainActivity,
    private val message: JSONObject,
    private val input: EditText,
    private val extra: JSONObject,
    private val index: Int,
    private val adapter: MainActivity.ChatAdapter
) : Function0<Unit> {
    /**
     * This calls the adapter's static saveEdit, not MainActivity's. index stays fixed from
     * construction.
     */
    override fun invoke(): Unit = MainActivity.ChatAdapter.saveEdit(activity, message, input, extra, index, adapter)
}
