package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

class StreamStartTask(
    private val file: File,
    private val activity: MainActivity,
    private val header: JSONObject,
    private val message: JSONObject,
    private val buffer: MainActivity.StreamUiBuffer,
    private val request: JSONObject,
    private val extra: JSONObject,
    private val started: Long,
    private val items: MutableList<JSONObject>
) : Runnable {
    /**
     * run takes no input. All nine values come from construction, and the order must match
     * streamStarted's parameters.
     */
    override fun run(): Unit = MainActivity.streamStarted(file, activity, header, message, buffer, request, extra, started, items)
}
