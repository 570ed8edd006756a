package com.zalnelin.MA

import org.json.JSONArray
import org.json.JSONObject

class ChatAdapterLambda4(
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val index: Int,
    private val items: JSONArray,
    private val adapter: MainActivity.ChatAdapter
) : Function0<Unit> {
    /**
     * This calls ChatAdapter.lambda4. index is captured as an Int when this object is built.
     */
    override fun invoke(): Unit = MainActivity.ChatAdapter.lambda4(activity, settings, index, items, adapter)
}
