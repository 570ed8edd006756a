/*
 * Wraps the default uncaught-exception handler when the application is created. The JSON report
 * records the event, version, time, thread name, device, SDK level and the stack of the whole
 * cause chain. It is written to a millisecond-stamped file under MikuruAria/logs.
 */
package com.zalnelin.MA

import android.app.Application
import android.os.Build
import android.os.Process

import java.io.File
import java.time.Instant
import java.util.Collections
import java.util.IdentityHashMap

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * Persists an uncaught-exception report before delegating to the previous handler.
 */
class MikuruApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // The current handler is read before it is replaced; reading it afterwards would return
        // the new handler itself.
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            runCatching {
                // Identity set stops the walk on cyclic cause chains.
                val seen = Collections.newSetFromMap(IdentityHashMap<Throwable, Boolean>())
                var current: Throwable? = throwable
                // Each throwable in the chain adds its class name and its frames; exception
                // messages and suppressed exceptions are left out.
                val stack = buildString {
                    while (current != null && seen.add(current!!)) {
                        appendLine(current!!::class.java.name)
                        current!!.stackTrace.forEach { appendLine("  at $it") }
                        current = current!!.cause
                    }
                }
                val log = JSONObject()
                    .put("event", "uncaught_exception")
                    .put("version", "0.8.9")
                    .put("time", Instant.now().toString())
                    .put("thread", thread.name)
                    .put("device", Build.MANUFACTURER + " " + Build.MODEL)
                    .put("android_sdk", Build.VERSION.SDK_INT)
                    .put("stack", stack)
                // Falls back to internal storage when the external files directory is null.
                val directory = File(getExternalFilesDir(null) ?: filesDir, "MikuruAria/logs")
                // runCatching swallows any failure in building or writing the report, so the
                // chaining below still happens.
                AtomicFiles.write(
                    File(directory, "crash-${System.currentTimeMillis()}.json"),
                    log.toString(2).toByteArray(Charsets.UTF_8),
                )
            }
            // The process is killed directly only when no earlier handler existed.
            previous?.uncaughtException(thread, throwable) ?: Process.killProcess(Process.myPid())
        }
    }
}
