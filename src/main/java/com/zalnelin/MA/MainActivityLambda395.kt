package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

class MainActivityLambda395(
    private val label: String,
    private val items: MutableList<JSONObject>,
    private val settings: JSONObject,
    private val activity: MainActivity,
    private val file: File
) : Function0<Unit> {
    /**
     * Takes no call-time arguments. The five captured values pass through unchanged.
     */
    override fun invoke(): Unit = MainActivity.lambda395(label, items, settings, activity, file)
}
