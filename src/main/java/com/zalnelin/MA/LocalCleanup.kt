/*
 * Finds and deletes disposable files. A file is disposable if it is a regular file under a cache
 * root, or a small JSON log under logs that records one of three known events and has no messages,
 * choices or content fields. files gathers candidates from the cache trees and the top level of
 * logs, filters them through disposable, drops duplicates by canonical path and puts the newest
 * first. delete checks disposable again before removing a file.
 */
package com.zalnelin.MA

import org.json.JSONObject
import java.io.File

/**
 * Offers cleanup only for known-disposable files under controlled cache
 * or diagnostic roots.
 */
class LocalCleanup(
    private val caches: List<File>,
    private val logs: File,
) {
    /**
     * Canonical paths resolve symlinks and "..". The trailing separator keeps a sibling such as
     * cache2 from counting as inside cache.
     */
    private fun beneath(file: File, root: File): Boolean {
        val base = root.canonicalPath + File.separator
        return file.canonicalPath.startsWith(base)
    }

    fun disposable(file: File): Boolean {
        if (!file.isFile) return false
        if (caches.any { beneath(file, it) }) return true
        // Only metadata-only diagnostics with a known event are disposable.
        val name = file.name
        // Names must be digits, a dash and letters or digits, ending in .json or .json.bak, such
        // as 42-abc.json.
        if (!beneath(file, logs) || !Regex("""[0-9]+-[a-zA-Z0-9]+\.json(?:\.bak)?""").matches(name)) return false
        return runCatching {
            // Files over 1 MiB, unreadable files and invalid JSON all count as not disposable.
            if (file.length() > 1_048_576L) return false
            val event = JSONObject(file.readText())
            event.optString("event") in setOf("completion", "generation_error", "plugin_download") &&
                !event.has("messages") && !event.has("choices") && !event.has("content")
        }.getOrDefault(false)
    }

    fun files(): List<File> = (caches.flatMap { root -> if (root.exists()) root.walkTopDown().filter { it.isFile }.toList() else emptyList() } +
        (logs.listFiles()?.filter { it.isFile } ?: emptyList()))
        .filter(::disposable)
        .distinctBy { it.canonicalPath }
        .sortedByDescending { it.lastModified() }

    fun delete(file: File): Boolean = disposable(file) && file.delete()
}
