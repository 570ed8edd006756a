/*
 * Sends requests to a chat-completions style HTTP API: models lists the model ids, and stream
 * posts a chat request and passes each parsed event to callbacks. Both build their URL through
 * endpoint, which normalizes the base URL and rejects disallowed forms. Cancellation is shared
 * state: call prepare before stream, and cancel from another thread sets the flag and aborts
 * whichever call is active.
 */
package com.zalnelin.MA

import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class ApiClient {
    /**
     * Redirects and retries after connection failures are disabled, so a request goes only to the
     * checked endpoint and is not silently resent; the long read timeout leaves room for slow
     * streamed generations.
     */
    private val client = OkHttpClient.Builder().connectTimeout(25,TimeUnit.SECONDS).readTimeout(120,TimeUnit.SECONDS)
        .writeTimeout(30,TimeUnit.SECONDS).retryOnConnectionFailure(false).followRedirects(false).followSslRedirects(false).build()
    /**
     * Written by stream and read by cancel on another thread, hence volatile.
     */
    @Volatile private var active: Call? = null
    @Volatile private var cancelled = false
    fun prepare() { cancelled = false }
    fun cancel() { cancelled = true; active?.cancel() }
    private fun endpoint(base: String, route: String): String {
        val url = base.trim().trimEnd('/').removeSuffix("/chat/completions").toHttpUrl()
        // Plain http is only accepted for local hosts
        require(url.scheme == "https" || url.host in listOf("localhost", "", "10.0.2.2")) { "" }
        require(url.username.isEmpty() && url.password.isEmpty() && url.query == null) { "端点不得包含账号密码或查询参数" }
        return "${url.toString().trimEnd('/')}$route"
    }

    fun models(base: String, key: String): List<String> {
        val builder = Request.Builder().url(endpoint(base,"/models"))
        if (key.isNotBlank()) builder.header("Authorization", "Bearer $key")
        client.newCall(builder.build()).execute().use { response ->
            require(response.isSuccessful){response.code.toString()}
            val data = JSONObject(response.body?.string() ?: "{}").optJSONArray("data")
            // A body without a data array yields an empty list instead of failing.
            return data?.objects()?.map{it.optString("id")}?.sorted() ?: emptyList()
        }
    }
    data class Result(val usage: JSONObject?, val finished: Boolean, val finishReason: String?)

    fun stream(base:String,key:String,request:JSONObject,onRaw:(JSONObject)->Unit = {},onChunk:(String,String)->Unit): Result {
        val builder = Request.Builder().url(endpoint(base,"/chat/completions")).header("Accept","text/event-stream")
        if (key.isNotBlank()) builder.header("Authorization", "Bearer $key")
        val call = client.newCall(builder.post(request.toString().toRequestBody("application/json; charset=utf-8".toMediaType())).build())
        active = call
        // Handles a cancel that arrived before active was set.
        if (cancelled) call.cancel()
        var usage: JSONObject? = null
        var finished = false
        var reason: String? = null
        fun receive(raw: JSONObject) {
            onRaw(raw.copyJson())
            if (raw.has("error")) error("API 返回错误，已保留收到的内容")
            // Only the last usage object seen is kept.
            raw.optJSONObject("usage")?.let{usage=it}
            val choice = raw.optJSONArray("choices")?.optJSONObject(0) ?: return
            if (!choice.isNull("finish_reason")) { finished = true; reason = choice.optString("finish_reason") }
            val delta = choice.optJSONObject("delta") ?: choice.optJSONObject("message") ?: return
            // A null content is passed on as an empty string, and message serves as the fallback
            // when there is no delta.
            onChunk(if(delta.isNull("content"))""else delta.optString("content"),Formats.reasoningDelta(delta))
        }
        try {
            call.execute().use { response ->
                require(response.isSuccessful) { "HTTP ${response.code}" }
                val body = response.body ?: error("")
                val type = response.header("Content-Type").orEmpty()
                // A plain JSON body is one complete answer, so it counts as finished even without
                // a finish_reason.
                if (type.contains("application/json")) { receive(JSONObject(body.string())); finished = true }
                else body.charStream().buffered().use { reader ->
                    Sse.read(reader) { payload ->
                        if (payload.isBlank()) return@read true
                        if (payload.trim() == "[DONE]") { finished = true; return@read false }
                        // Reading continues only while no cancel has been requested.
                        receive(JSONObject(payload)); !cancelled
                    }
                }
                return Result(usage, finished, reason)
            }
        } finally { active = null }
    }
}
