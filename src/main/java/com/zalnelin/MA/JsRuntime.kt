/*
 * Runs JavaScript in a WebView whose file, network and window access are turned off, and hands
 * each result back through a callback keyed by a random id. evaluate wraps an expression in an
 * async function that reports through the Native bridge. Results are posted to the main looper,
 * where the callback is removed from the map and invoked. Scripts submitted before the blank page
 * finishes loading wait in pending and run in order from onPageFinished. hook and regex build
 * scripts on top of evaluate. close can be triggered by a timeout, a renderer crash or a caller;
 * it fails every outstanding callback and destroys the view.
 */
package com.zalnelin.MA

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.LinkedHashMap
import java.util.UUID

@SuppressLint("SetJavaScriptEnabled")
class JsRuntime(context: Context, private val space: File? = null) {
    /**
     * Bridge results and timeouts are posted to this handler, so those paths change the callbacks
     * map on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Keyed by evaluation id. Whichever of result, timeout or close comes first removes the entry,
     * so a result that arrives after its timeout is dropped.
     */
    private val callbacks = LinkedHashMap<String, (Result<String>) -> Unit>()
    private val pending = ArrayList<() -> Unit>()
    private var ready = false
    private var dead = false
    val view = WebView(context)
    /**
     * Plugin code that hook splices into each script it builds; the value is read at the time hook
     * is called.
     */
    var source: String = ""

    init {
        view.settings.apply {
            javaScriptEnabled = true
            // Lock down file, content, network and window access.
            allowFileAccess = false
            allowContentAccess = false
            blockNetworkLoads = true
            domStorageEnabled = false
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        // Exposes Bridge to page scripts as the global Native, which the generated scripts call to
        // report results and to reach files.
        view.addJavascriptInterface(Bridge(), "Native")
        view.webViewClient = object : WebViewClient() {
            // Answer every subresource request with an empty response.
            override fun shouldInterceptRequest(v: WebView, r: WebResourceRequest): WebResourceResponse =
                WebResourceResponse("text/plain", "utf-8", java.io.ByteArrayInputStream(ByteArray(0)))
            // Returning true cancels any navigation, so the page stays on the document loaded
            // below.
            override fun shouldOverrideUrlLoading(v: WebView, r: WebResourceRequest) = true
            override fun onPageFinished(v: WebView, u: String) {
                ready = true
                // Copies and then clears the queue, running queued evaluations in the order they
                // were submitted.
                val waiting = pending.toList(); pending.clear(); waiting.forEach { it() }
            }
            /** Fail outstanding evaluations promptly if the renderer is killed. */
            override fun onRenderProcessGone(v: WebView, detail: RenderProcessGoneDetail): Boolean {
                close()
                return true
            }
        }
        // The policy allows only inline and eval'd script and blocks connections, frames, images
        // and forms. The base URL gives the page an origin without fetching anything.
        view.loadDataWithBaseURL("https://sandbox.invalid/", "<!doctype html><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline' 'unsafe-eval'; connect-src 'none'; img-src 'none'; frame-src 'none'; form-action 'none'; style-src 'unsafe-inline'\"><title>Isolated JS runtime</title>", "text/html", "utf-8", null)
    }

    inner class Bridge {
        /**
         * Called from the WebView's bridge thread. An empty error string means success; a
         * non-empty one becomes a failure cut to 500 characters.
         */
        @JavascriptInterface fun result(id: String, value: String, error: String) {
            main.post {
                val callback = callbacks.remove(id)
                if (callback != null) {
                    callback(if (error.isEmpty()) Result.success(value) else Result.failure(IllegalArgumentException(error.take(500))))
                }
            }
        }
        /**
         * Resolves a relative name inside space. It throws for names longer than 160 characters,
         * for names with a backslash or a leading slash, and for names whose canonical path leaves
         * the directory, such as "../x".
         */
        private fun file(name: String): File {
            val dir = space ?: error("此运行时没有文件权限")
            require(name.length in 1..160)
            require(!name.contains('\\') && !name.startsWith('/'))
            val target = File(dir, name); require(target.canonicalPath.startsWith(dir.canonicalPath + File.separator)) { "禁止访问沙箱外文件" }; return target
        }
        /**
         * Any failure, including a file over 1 MiB or a runtime without space, returns an empty
         * string, the same as a missing file.
         */
        @JavascriptInterface fun readFile(name: String): String = try {
            val target = file(name)
            require(target.length() <= 1024 * 1024)
            if (target.exists()) target.readText() else ""
        } catch (_: Throwable) { "" }
        /**
         * Any failure, including a value over 1 MiB, a bad name or an exceeded quota, is reported
         * to the script as false.
         */
        @JavascriptInterface fun writeFile(name: String, value: String): Boolean = try {
            require(value.toByteArray().size <= 1024 * 1024)
            val target = file(name)
            val dir = checkNotNull(space)
            // Sums every file under space and subtracts the target's current size, because the
            // write replaces it. With 9 MiB in use including a 2 MiB target, used is 7 MiB, so a 3
            // MiB value still fits the 10 MiB limit.
            val used = (dir.walkTopDown().filter { it.isFile }.sumOf { it.length() } - target.length())
            require(used + value.toByteArray().size <= 10L * 1024 * 1024) { "插件文件配额 10 MB" }
            target.parentFile?.mkdirs()
            target.writeText(value)
            true
        } catch (_: Throwable) { false }
    }

    /** Evaluates an async JavaScript expression inside the isolated WebView. */
    fun evaluate(expression: String, callback: (Result<String>) -> Unit) {
        // Once closed, the runtime fails the call immediately without queuing anything.
        if (dead) return callback(Result.failure(IllegalStateException("JS 运行时已关闭")))
        val id = UUID.randomUUID().toString()
        callbacks[id] = callback
        // The expression is awaited, so it may be a plain value or a promise. undefined becomes
        // null and the value is JSON-encoded, so the callback receives JSON text; a thrown error
        // is passed on as its string form.
        val run = {
            view.evaluateJavascript("(async()=>{try { const value=await ($expression); Native.result(${JSONObject.quote(id)},JSON.stringify(value===undefined?null:value),\"\"); } catch(e){Native.result(${JSONObject.quote(id)},\"\",String(e));}})()", null)
        }
        if (ready) run() else pending.add(run)
        // The timer starts at submission, so time spent queued counts toward the 5 seconds. A
        // timeout closes the whole runtime and fails every other outstanding call too; this
        // callback is removed first, so it gets only the timeout error.
        main.postDelayed({ if (callbacks.containsKey(id)) {
            val timedOut = callbacks.remove(id)
            // Destroy the runtime after a timeout.
            close()
            timedOut?.invoke(Result.failure(IllegalStateException("JS 超时（5 秒），运行时已销毁")))
        } }, 5_000)
    }

    /**
     * The script gets an MA object. MA.on keeps one listener per event, with a later registration
     * replacing an earlier one, and file calls go through Native. The listener for event receives
     * context, and a falsy return keeps the original context.
     */
    fun hook(event: String, context: JSONObject, callback: (Result<JSONObject>) -> Unit) {
        val wrapped = """(async()=>{
            const listeners={}; const MA={on:(event,fn)=>{listeners[event]=fn},readFile:n=>Native.readFile(n),writeFile:(n,t)=>Native.writeFile(n,String(t))};
            const context=$context;
            (function(MA){$source
})(MA);
            const output=listeners[${JSONObject.quote(event)}]? await listeners[${JSONObject.quote(event)}](context):context;
            return output||context;
        })()""".replace("\\n})(MA)", "\n})(MA)")
        // Parses the JSON text from evaluate; a result that is not an object becomes a failure.
        evaluate(wrapped) { result -> callback(result.mapCatching { JSONObject(it) }) }
    }

    /**
     * Rules apply in order. A rule is skipped if its placement list lacks placement, if its
     * markdownOnly or promptOnly flag conflicts with prompt, or if its non-negative depth bounds
     * exclude depth. A /body/flags pattern uses its own flags, otherwise 'g'. {{match}} in the
     * replacement becomes $&, the whole match, and each trim string is then removed everywhere.
     */
    fun regex(text: String, rules: JSONArray, placement: Int, prompt: Boolean, depth: Int, callback: (Result<String>) -> Unit) {
        val script = """(()=>{
            let text=${JSONObject.quote(text)}; const rules=$rules;
            for(const r of rules){
                if(r.disabled)continue;
                if(Array.isArray(r.placement)&&!r.placement.includes($placement))continue;
                if(r.markdownOnly&&$prompt)continue;
                if(r.promptOnly&&!$prompt)continue;
                if(r.minDepth!=null&&r.minDepth>=0&&$depth<r.minDepth)continue;
                if(r.maxDepth!=null&&r.maxDepth>=0&&$depth>r.maxDepth)continue;
                let p=r.findRegex||''; if(!p)continue;
                let flags='g'; const m=p.match(/^\/([\s\S]*)\/([a-z]*)$/); if(m){p=m[1];flags=m[2]}
                const re=new RegExp(p,flags);
                let replacement=r.replaceString||'';
                replacement=replacement.replace(/\{\{match\}\}/g,'\$\$&');
                text=text.replace(re,replacement);
                for(const t of r.trimStrings||[])text=text.split(t).join('');
            }
            return text;
        })()"""
        // The script's result is a JSON string literal, and wrapping it in brackets lets JSONArray
        // decode it back to plain text.
        evaluate(script) { result -> callback(result.mapCatching { JSONArray("[$it]").getString(0) }) }
    }

    /** Fails outstanding callbacks and prevents new JavaScript from the old page. */
    fun close() {
        // Repeat calls return at once, so closing from both a timeout and a renderer crash does
        // nothing the second time.
        if (dead) return
        dead = true
        ready = false
        // Copies and clears the map before invoking callbacks, so they run after the view is
        // destroyed and never touch the map being iterated.
        val outstanding = callbacks.values.toList()
        callbacks.clear()
        pending.clear()
        view.stopLoading()
        // Removing the interface before destroy keeps late calls from the old page from reaching
        // Bridge.
        view.removeJavascriptInterface("Native")
        view.destroy()
        outstanding.forEach { it(Result.failure(IllegalStateException("JS 运行时关闭"))) }
    }
}
