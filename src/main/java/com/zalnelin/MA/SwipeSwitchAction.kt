package com.zalnelin.MA

import org.json.JSONArray
import org.json.JSONObject

class SwipeSwitchAction(
    private val activity: MainActivity,
    private val message: JSONObject,
    private val index: Int,
    private val swipes: JSONArray,
    private val adapter: MainActivity.ChatAdapter
) : Function0<Unit> {
    /**
     * This calls ChatAdapter.switchSwipe. index is captured as an Int when this object is built.
     */
    override fun invoke(): Unit = MainActivity.ChatAdapter.switchSwipe(activity, message, index, swipes, adapter)
}
