package com.zalnelin.MA

import org.json.JSONObject

class StreamFailureTask(
    private val activity: MainActivity,
    private val error: String,
    private val model: String,
    private val message: JSONObject,
    private val started: Long,
    private val extra: JSONObject
) : Runnable {
    /**
     * error and model are both Strings, so a swapped order still compiles.
     */
    override fun run(): Unit = MainActivity.streamFailed(activity, error, model, message, started, extra)
}
