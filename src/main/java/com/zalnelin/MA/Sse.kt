/*
 * Reads a server-sent event stream, joining each event's data lines with newlines and passing the
 * text to the callback until input ends or the callback returns false; other field lines are
 * ignored.
 */
package com.zalnelin.MA

import java.io.BufferedReader
import java.io.IOException

object Sse {
    @Throws(IOException::class)
    fun read(reader: BufferedReader, event: (String) -> Boolean) {
        val data = mutableListOf<String>()
        while (true) {
            val line = reader.readLine() ?: break
            when {
                line.isEmpty() -> {
                    if (data.isNotEmpty()) {
                        val value = data.joinToString("\n")
                        data.clear()
                        if (!event(value)) break
                    }
                }
                line.startsWith("data:") -> {
                    var value = line.substring(5)
                    if (value.startsWith(" ")) value = value.substring(1)
                    data += value
                }
            }
        }
        // Delivers a last event that had no closing blank line, ignoring the callback's result.
        if (data.isNotEmpty()) event(data.joinToString("\n"))
    }
}
