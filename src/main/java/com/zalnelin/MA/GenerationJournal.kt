/*
 * Persists streamed generation events as one JSON object per line in an append-only file, and
 * replays those lines into a stored message JSON so that it can be rebuilt after an interruption.
 * Each instance owns one output stream; every append writes a single line and forces it to disk.
 * The companion's apply folds one event into the message and bumps a counter in its "extra"
 * object. recover uses that counter to skip lines that were already applied.
 */
package com.zalnelin.MA

import java.io.Closeable
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

class GenerationJournal @Throws(FileNotFoundException::class) constructor(val file: File) : Closeable {
    private val out = FileOutputStream(file, true)

    @Synchronized
    fun append(raw: JSONObject) {
        // Each event must be one newline-terminated line, because recover reads the file line by
        // line; syncing the descriptor puts the line on disk before append returns.
        out.write((raw.toString() + "\n").toByteArray())
        out.fd.sync()
    }
    @Synchronized @Throws(IOException::class) override fun close() {
        out.close()
    }

    companion object {
        /**
         * A "transport_end" event only changes ma_state, and only while it is "streaming" or
         * "interrupted", falling back to "interrupted" when the event gives no state. Any other
         * event merges usage, finish_reason and content from its first choice. Both kinds
         * increment ma_journal_applied.
         */
        fun apply(message: JSONObject, event: JSONObject) {
            val extra = message.optJSONObject("extra") ?: JSONObject().also { message.put("extra", it) }
            if (event.optString("ma_journal_kind") == "transport_end") {
                if (extra.optString("ma_state") in listOf("streaming", "interrupted")) {
                    extra.put("ma_state", event.optString("state", "interrupted"))
                }
            } else {
                event.optJSONObject("usage")?.let { extra.put("usage", it) }
                val choice = event.optJSONArray("choices")?.optJSONObject(0)
                // This is false when there is no choice, or when finish_reason is missing or JSON
                // null.
                if (choice?.isNull("finish_reason") == false) {
                    extra.put("finish_reason", choice.opt("finish_reason"))
                }
                val delta = choice?.let { it.optJSONObject("delta") ?: it.optJSONObject("message") }
                if (delta != null) {
                    if (!delta.isNull("content")) {
                        message.put("mes", message.optString("mes") + delta.optString("content"))
                    }
                    // Reasoning is appended unless extra sets ma_reasoning_enabled to false; a
                    // missing flag counts as enabled.
                    if (extra.optBoolean("ma_reasoning_enabled", true)) {
                        Formats.setReasoning(message, Formats.reasoning(message) + Formats.reasoningDelta(delta))
                    }
                }
            }
            extra.put("ma_journal_applied", extra.optInt("ma_journal_applied", 0) + 1)
        }

        @Throws(IOException::class, JSONException::class)
        fun recover(message: JSONObject, logs: File): Int {
            val extra = message.optJSONObject("extra") ?: return 0
            val name = extra.optString("ma_journal")
            // The pattern admits only letters, digits and hyphens before ".jsonl", so the name has
            // no path separator and resolves directly inside logs.
            if (!name.matches(Regex("generation-[a-zA-Z0-9-]+\\.jsonl"))) return 0
            val file = File(logs, name)
            if (!file.exists()) return 0
            val already = extra.optInt("ma_journal_applied", 0)
            var count = 0
            file.bufferedReader().useLines { lines ->
                // Replay only events not yet applied; stop at the first unreadable line.
                for ((index, line) in lines.withIndex()) {
                    if (index < already) continue
                    val event = runCatching { JSONObject(line) }.getOrNull() ?: break
                    apply(message, event)
                    count++
                }
            }
            // A message still marked streaming after replay is marked interrupted. The return
            // value counts only lines applied in this call.
            if (extra.optString("ma_state") == "streaming") extra.put("ma_state", "interrupted")
            return count
        }
    }
}
