package com.zalnelin.MA

import android.widget.EditText
import org.json.JSONObject

class ChatAdapterLambda2(
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val input: EditText,
    private val defaults: JSONObject,
    private val index: Int,
    private val adapter: MainActivity.ChatAdapter
) : Function0<Unit> {
    /**
     * This calls the adapter's static lambda2, not MainActivity's. index stays fixed from
     * construction.
     */
    override fun invoke(): Unit = MainActivity.ChatAdapter.lambda2(activity, settings, input, defaults, index, adapter)
}
