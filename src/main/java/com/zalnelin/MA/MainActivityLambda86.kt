package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

class MainActivityLambda86(
    private val buffer: MainActivity.StreamUiBuffer,
    private val request: JSONObject,
    private val response: JSONObject,
    private val extra: JSONObject,
    private val result: ApiClient.Result,
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val timestamp: Long,
    private val items: MutableList<JSONObject>,
    private val file: File,
    private val label: String
) : Function0<Unit> {
    /**
     * Eleven captured values and no call-time input. Several share the JSONObject type, so a
     * misordered argument would compile unnoticed.
     */
    override fun invoke(): Unit = MainActivity.lambda86(buffer, request, response, extra, result, activity, settings, timestamp, items, file, label)
}
