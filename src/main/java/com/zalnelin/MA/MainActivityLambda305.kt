package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

class MainActivityLambda305(
    private val file: File,
    private val activity: MainActivity,
    private val settings: JSONObject,
    private val defaults: JSONObject,
    private val buffer: MainActivity.StreamUiBuffer,
    private val payload: JSONObject,
    private val extra: JSONObject,
    private val timestamp: Long,
    private val items: MutableList<JSONObject>
) : Runnable {
    /**
     * run takes no input. All nine values come from construction, and the order must match
     * lambda305's parameters.
     */
    override fun run(): Unit = MainActivity.lambda305(file, activity, settings, defaults, buffer, payload, extra, timestamp, items)
}
