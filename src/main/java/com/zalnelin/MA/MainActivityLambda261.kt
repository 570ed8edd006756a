package com.zalnelin.MA

import org.json.JSONObject

class MainActivityLambda261(
    private val activity: MainActivity,
    private val first: String,
    private val second: String,
    private val payload: JSONObject,
    private val timestamp: Long,
    private val extra: JSONObject
) : Runnable {
    /**
     * first and second are both Strings, so a swapped order still compiles.
     */
    override fun run(): Unit = MainActivity.lambda261(activity, first, second, payload, timestamp, extra)
}
