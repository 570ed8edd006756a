/*
 * Holds eleven values fixed at construction and, when invoked, hands all of them in constructor
 * order to MainActivity.streamCompleted, so the buffer, request data and start time reach it
 * together.
 */
package com.zalnelin.MA

import java.io.File
import org.json.JSONObject

class StreamCompleteAction(
    private val buffer: MainActivity.StreamUiBuffer,
    private val request: JSONObject,
    private val message: JSONObject,
    private val extra: JSONObject,
    private val result: ApiClient.Result,
    private val activity: MainActivity,
    private val header: JSONObject,
    private val started: Long,
    private val items: MutableList<JSONObject>,
    private val file: File,
    private val model: String
) : Function0<Unit> {
    /**
     * Each call reuses the same stored references, including the mutable items list.
     */
    override fun invoke(): Unit = MainActivity.streamCompleted(buffer, request, message, extra, result, activity, header, started, items, file, model)
}
