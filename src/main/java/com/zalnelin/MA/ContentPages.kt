/*
 * Builds the pages for presets, world books, regex scripts and plugins, and imports each kind into
 * its own storage folder under a new id. It also supplies the pieces chat generation uses:
 * currentPreset and globalBooks feed PromptBuilder, runRegex and runPromptRegex pass text through
 * the enabled regex scripts in a JsRuntime, and runHook passes a JSON object through each enabled
 * plugin in file-name order. The callback helpers chain asynchronous runtime calls one after
 * another, closing each runtime before moving on. Plugin on/off flags live in
 * plugins/enabled.json.
 */
package com.zalnelin.MA

import android.content.ClipData
import android.provider.OpenableColumns
import android.text.InputType
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import java.io.File
import kotlin.jvm.internal.Ref
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * The settings file that the recursive-scan switch writes to directly.
 */
val MainActivity.settingsFile get() = File(storage.folder("preferences"), "settings.json")
/**
 * Maps plugin file names to enabled flags; a name that is absent reads as off.
 */
private val MainActivity.pluginList get() = File(storage.folder("plugins"), "enabled.json")
private fun MainActivity.jsonFiles(folder: String) = storage.files(folder).filter { it.name.endsWith(".json") }
/**
 * A leading byte-order mark is stripped first because JSONObject would refuse text that does not
 * start with a brace.
 */
private fun parse(bytes: ByteArray) = JSONObject(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF"))

/** The global preset named in the settings. */
fun MainActivity.currentPreset(): JSONObject? = prefs.optString("preset").takeIf { it.isNotBlank() }
    ?.let { File(storage.folder("presets"), it) }?.takeIf { it.exists() }?.let { runCatching { storage.json(it) }.getOrNull() }

/**
 * Every readable .json file in worldbooks/; files that fail to parse are skipped.
 */
fun MainActivity.globalBooks(): List<JSONObject> = jsonFiles("worldbooks").mapNotNull { runCatching { storage.json(it) }.getOrNull() }

/**
 * One card per readable preset, each opening the editor on tap. The preset whose file name equals
 * prefs.preset is marked current and has no button to make it global.
 */
fun MainActivity.presetsPage() {
    val content = column()
    val files = jsonFiles("presets")
    if (files.isEmpty()) content.addView(label(t("还没有预设，请先导入或新建。", "No presets yet: import one first."), 14f))
    files.forEach { file ->
        val preset = runCatching { storage.json(file) }.getOrNull() ?: return@forEach
        val current = file.name == prefs.optString("preset")
        content.addView(card(
            label(preset.optString("name").ifBlank { file.nameWithoutExtension }, 16f, true),
            label(if (current) t("✓ 当前全局预设", "✓ Current global preset") else file.name, 13f),
            row().apply {
                if (!current) addView(button(t("设为全局预设", "Use globally"), R.drawable.ic_check) { prefs.put("preset", file.name); persistPrefs(); refresh() })
                addView(button(t("导出", "Export"), R.drawable.ic_export) { export(file.name, "application/json", file.readBytes()) })
                addView(button(t("删除", "Delete"), R.drawable.ic_delete) {
                    confirm(t("删除此预设？", "Delete this preset?"), preset.optString("name", file.name)) {
                        // Deleting also removes a .bak file beside it, and clears the global
                        // setting when that setting named this preset.
                        file.delete(); File(file.path + ".bak").delete()
                        if (current) { prefs.put("preset", ""); persistPrefs() }
                        refresh()
                    }
                })
            },
        ).apply { setOnClickListener { openPage { presetEditor(file) } } })
    }
    frame(t("预设管理", "Presets"), scroll(content), listOf(button(t("导入", "Import"), R.drawable.ic_import) { pick("*/*") { importPreset(readUri(it)) } }))
}

fun MainActivity.importPreset(bytes: ByteArray) {
    val preset = parse(bytes)
    // The preset is accepted only when prompts is an array or an object; otherwise require throws
    // with this message before anything is written.
    require(preset.opt("prompts") is JSONArray || preset.opt("prompts") is JSONObject) { t("预设缺少 prompts", "The preset has no prompts") }
    keep("presets", listOf(preset))
}

/** Writes imported JSON documents into [folder] under new ids. */
private fun MainActivity.keep(folder: String, items: List<JSONObject>) {
    // Each item gets a new id as its file name and is written with two-space indentation, so
    // importing the same file twice keeps two copies.
    items.forEach { storage.write(File(storage.folder(folder), "${storage.id()}.json"), it.toString(2)) }
    toast(t("已导入", "Imported"))
    refresh()
}

/** The prompt order that the chat uses (character_id 100001 first, as PromptBuilder picks it), made from the prompts when there is none. */
fun MainActivity.presetOrder(preset: JSONObject): JSONObject {
    val raw = preset.opt("prompt_order")
    // A flat prompt_order, meaning every item has an identifier and none has an order, is wrapped
    // as the order for character_id 100001. For example, [{identifier:main}] becomes
    // [{character_id:100001, order:[{identifier:main}]}].
    if (raw is JSONArray && raw.length() > 0 && raw.objects().all { it.has("identifier") && !it.has("order") }) {
        preset.put("prompt_order", JSONArray().put(JSONObject().put("character_id", 100001).put("order", raw)))
    }
    val orders = preset.optJSONArray("prompt_order")?.objects().orEmpty().filter { it.opt("order") is JSONArray }
    // The choice falls back from character_id 100001, to an order with no character_id, to the
    // first one holding an order array.
    val found = orders.firstOrNull { it.optString("character_id") == "100001" } ?: orders.firstOrNull { !it.has("character_id") } ?: orders.firstOrNull()
    if (found != null) return found
    // With none found, an order is built from the prompts in listed order, each enabled unless it
    // says otherwise, and appended to prompt_order; the preset is changed in place either way.
    val created = JSONObject().put("character_id", 100001).put("order", JSONArray(preset.optJSONArray("prompts")?.objects().orEmpty().map {
        JSONObject().put("identifier", it.optString("identifier")).put("enabled", it.optBoolean("enabled", true))
    }))
    (preset.optJSONArray("prompt_order") ?: JSONArray().also { preset.put("prompt_order", it) }).put(created)
    return created
}

/**
 * Prompts stored as an object keyed by identifier are first turned into an array, and a blank
 * identifier is filled from its key. Rows then follow the order entries, each named after the
 * matching prompt or else its identifier.
 */
private fun MainActivity.presetEditor(file: File) {
    val preset = storage.json(file)
    (preset.opt("prompts") as? JSONObject)?.let { map -> preset.put("prompts", JSONArray(map.keys().asSequence().mapNotNull { key -> map.optJSONObject(key)?.apply { if (optString("identifier").isBlank()) put("identifier", key) } }.toList())) }
    val order = presetOrder(preset)
    val items = order.optJSONArray("order")?.objects().orEmpty().toMutableList()
    val prompts = preset.optJSONArray("prompts")?.objects().orEmpty()
    val content = column()
    content.addView(label(t("拖动左侧手柄调整优先级；开关可直接控制条目。", "Drag a handle to reorder; a switch turns its entry on or off."), 13f))
    items.forEach { entry ->
        val id = entry.optString("identifier")
        val prompt = prompts.firstOrNull { it.optString("identifier") == id }
        val line = row().apply { background = panel(12, blend(surface, ink)); setPadding(dp(8), dp(6), dp(8), dp(6)) }
        line.addView(ImageView(this).apply {
            setImageResource(R.drawable.ic_drag)
            contentDescription = t("拖动调整优先级", "Drag to reorder")
            // A long press on the handle starts a drag carrying the identifier as both clip text
            // and local state, so the drop listener on each row can tell which entry moved.
            setOnLongClickListener { line.startDragAndDrop(ClipData.newPlainText("identifier", id), View.DragShadowBuilder(line), id, 0); true }
        })
        line.addView(label(prompt?.optString("name")?.ifBlank { null } ?: id, 15f).apply { setPadding(dp(8), 0, 0, 0) }, LinearLayout.LayoutParams(0, -2, 1f))
        // The toggle starts from the order entry's enabled value, true when absent, and its
        // listener receives that starting state.
        val toggle = toggle("", entry.optBoolean("enabled", true))
        toggle.setOnCheckedChangeListener(PresetPromptToggleListener(toggle.isChecked, toggle, false, this, preset, order, id, file))
        line.addView(toggle)
        line.setOnDragListener(PresetPromptDragListener(id, items, false, this, preset, order, file))
        // An identifier with no matching prompt opens the editor on a stub whose name is the
        // identifier.
        line.setOnClickListener { sheet(prompt?.optString("name")?.ifBlank { null } ?: id, PresetPromptEditSheet(id, preset, prompt ?: JSONObject().put("identifier", id).put("name", id), this, file)) }
        content.addView(line, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(6) })
    }
    frame(preset.optString("name").ifBlank { file.nameWithoutExtension }, scroll(content), listOf(button(t("＋ 新增条目", "＋ Add entry"), R.drawable.ic_add) {
        val name = input(t("名称", "Name"))
        val value = input(t("内容", "Content"), lines = 6)
        // The add action gets a counter that starts at the current number of prompts.
        sheet(t("新提示词", "New prompt"), { it.addView(name); it.addView(value) }, t("保存", "Save"),
            PresetPromptAddAction(this, preset, name, value, Ref.IntRef().apply { element = prompts.size }, file, order))
    }))
}

/**
 * Shows the scan settings card, then one card per character card and one per global book, each
 * opening entriesPage with isCard set accordingly.
 */
fun MainActivity.worldBooksPage() {
    val content = column()
    val depth = input(t("扫描消息数（同时扫描用户与模型）", "Messages to scan (user and model)"), prefs.optInt("worldScanDepth", 20).toString()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    val recursive = toggle(t("递归扫描（最多 5 轮）", "Recursive scan (up to 5 passes)"), prefs.optBoolean("worldRecursive", false))
    // The recursive switch saves worldRecursive into settingsFile as soon as it changes, without
    // the save button.
    recursive.setOnCheckedChangeListener(SettingSwitchListener(recursive.isChecked, recursive, false, this, prefs, prefs, "worldRecursive", settingsFile))
    val chars = input(t("字符数（建议 1000000）", "Characters (1000000 suggested)"), prefs.optLong("promptRefreshChars", 1_000_000L).toString()).apply { inputType = InputType.TYPE_CLASS_NUMBER }
    content.addView(card(label(t("扫描设置", "Scan settings"), 16f, true), depth, recursive,
        label(t("每次请求完整注入一次当前预设、角色卡和已触发世界书；对话超过阈值时，在最新用户消息前追加一次完整上下文。", "Each request carries the preset, card and triggered entries once; past this many characters the full context is repeated before the latest user message."), 12f),
        chars, button(t("保存扫描设置", "Save scan settings"), R.drawable.ic_save) {
            val refresh = chars.text.toString().trim().toLongOrNull()
            // The character threshold must lie within 10000..10000000; for example, 5000 or an
            // empty field is refused with a toast and nothing is saved, scan depth included.
            if (refresh == null || refresh !in 10_000L..10_000_000L) return@button toast(t("请输入 10000–10000000", "Enter 10000–10000000"))
            // A depth that is not a number, or is below 1, is ignored and the stored depth kept;
            // it defaults to 20 when unset.
            depth.text.toString().trim().toIntOrNull()?.takeIf { it > 0 }?.let { prefs.put("worldScanDepth", it) }
            prefs.put("promptRefreshChars", refresh)
            persistPrefs()
            toast(t("已保存", "Saved"))
        }))
    content.addView(label(t("角色世界书", "Character world books"), 16f, true))
    cards().forEach { (file, card) -> content.addView(card(label(name(card), 15f)).apply { setOnClickListener { openPage { entriesPage(file, true) } } }) }
    content.addView(label(t("世界书", "World books"), 16f, true))
    jsonFiles("worldbooks").forEach { file ->
        val book = runCatching { storage.json(file) }.getOrNull() ?: return@forEach
        content.addView(card(label(book.optString("name").ifBlank { file.nameWithoutExtension }, 15f)).apply { setOnClickListener { openPage { entriesPage(file, false) } } })
    }
    frame(t("世界书管理", "World books"), scroll(content), listOf(button(t("导入", "Import"), R.drawable.ic_import) { pick("*/*") { importBook(readUri(it)) } }))
}

fun MainActivity.importBook(bytes: ByteArray) {
    val book = parse(bytes)
    // The book is accepted only when entries is an array or an object; otherwise require throws
    // before anything is written.
    require(book.opt("entries") is JSONArray || book.opt("entries") is JSONObject) { t("世界书缺少 entries", "The world book has no entries") }
    keep("worldbooks", listOf(book))
}

/** The entries of a global book, or of a card's character_book, in priority order. */
fun MainActivity.entriesPage(file: File, isCard: Boolean) {
    // For a card, the book is its character_book, created with the character's name and no entries
    // when missing; for a global file, the whole JSON is the book. Either way it is part of root,
    // which the edit sheets receive along with the file.
    val root = storage.json(file)
    val book = if (!isCard) root else data(root).optJSONObject("character_book")
        ?: JSONObject().put("name", name(root)).put("entries", JSONArray()).also { data(root).put("character_book", it) }
    // Entries stored as an object become an array of its object values, written back into the
    // book, so the indexes passed to the edit sheets point into one array.
    val items = when (val raw = book.opt("entries")) {
        is JSONArray -> raw
        is JSONObject -> JSONArray(raw.keys().asSequence().mapNotNull(raw::optJSONObject).toList()).also { book.put("entries", it) }
        else -> JSONArray().also { book.put("entries", it) }
    }
    val content = column()
    if (isCard) content.addView(label(t("此页只编辑当前角色卡的 character_book。每条目分为关键词与注入内容；扫描用户消息和模型输出后按关键词触发。", "This page edits the character_book of this card only. Each entry has keywords and content; it fires when a keyword appears in the scanned messages."), 12f))
    // Each candidate keeps its array index while the list is sorted by
    // PromptBuilderCandidateOrder, so edits reach the right slot whatever the displayed order.
    val candidates = (0 until items.length()).mapNotNull { i -> items.optJSONObject(i)?.let { PromptBuilderCandidate(0, i, it) } }.sortedWith(PromptBuilderCandidateOrder())
    if (candidates.isEmpty()) content.addView(label(t("还没有角色级世界书条目。", "No entries yet."), 14f))
    candidates.forEach { candidate ->
        val entry = candidate.value
        // keys falls back to key and is joined with commas, e.g. ["sword","blade"] shows as sword,
        // blade; the title takes comment, then keys, then a placeholder.
        val keys = (entry.optJSONArray("keys") ?: entry.optJSONArray("key"))?.strings().orEmpty().joinToString(", ")
        val title = entry.optString("comment").ifBlank { keys }.ifBlank { t("未命名条目", "Untitled entry") }
        content.addView(card(label(title, 15f, true), label(entry.optString("content").take(80), 13f)).apply {
            setOnClickListener { sheet(title, WorldEntryEditSheet(root, this@entriesPage, title, file, items, candidate.index)) }
            // A long press shows every field; WorldEntryFieldsSheet gets false as its last
            // argument here and true from activeEntry.
            setOnLongClickListener { sheet(t("查看完整字段", "All fields"), WorldEntryFieldsSheet(this@entriesPage, root, items, entry, candidate.index, false)); true }
        })
    }
    frame(if (isCard) name(root) else book.optString("name").ifBlank { file.nameWithoutExtension }, scroll(content), listOf(button(t("＋ 新增世界书条目", "＋ Add entry"), R.drawable.ic_add) {
        val keys = input(t("关键词（逗号或换行分隔）", "Keywords (comma or newline separated)"))
        val value = input(t("注入内容", "Injected content"), lines = 6)
        sheet(t("新条目", "New entry"), { it.addView(keys); it.addView(value) }, t("保存条目", "Save entry"), WorldEntryAddAction(root, keys, value, this, file, items))
    }))
}

fun MainActivity.regexPage() {
    val content = column()
    content.addView(label(t("全局正则脚本", "Global regex scripts"), 16f, true))
    jsonFiles("regex").forEach { file ->
        val script = runCatching { storage.json(file) }.getOrNull() ?: return@forEach
        // The switch shows on when disabled is false, and its listener writes the disabled field
        // straight back into the script file.
        val toggle = toggle(script.optString("scriptName").ifBlank { file.nameWithoutExtension }, !script.optBoolean("disabled"))
        toggle.setOnCheckedChangeListener(SettingSwitchListener(toggle.isChecked, toggle, true, this, script, script, "disabled", file))
        content.addView(card(toggle, label("${script.optString("findRegex")}  →  ${script.optString("replaceString")}", 13f)))
    }
    frame(t("正则脚本", "Regex scripts"), scroll(content), listOf(button(t("导入", "Import"), R.drawable.ic_import) { pick("*/*") { importRegex(readUri(it)) } }))
}

fun MainActivity.importRegex(bytes: ByteArray) {
    val text = bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF").trim()
    // Text starting with [ is read as an array of scripts, anything else as one script.
    val scripts = if (text.startsWith("[")) JSONArray(text).objects() else listOf(JSONObject(text))
    // Every script needs a non-blank findRegex, or require throws and none of them is kept.
    require(scripts.isNotEmpty() && scripts.all { it.optString("findRegex").isNotBlank() }) { t("正则脚本缺少 findRegex", "The regex script has no findRegex") }
    keep("regex", scripts)
}

/** Runs the enabled regex scripts for [placement] (1 user input, 2 reply); on failure the text goes on unchanged. */
fun MainActivity.runRegex(text: String, placement: Int, done: (String) -> Unit) {
    val rules = regexRules()
    // With no enabled scripts, done runs at once with the text and no runtime is created.
    if (rules.isEmpty()) return done(text)
    val runtime = JsRuntime(this)
    // The runtime is closed before done runs, and a failed result passes the input text on
    // unchanged.
    runtime.regex(text, JSONArray(rules), placement, false, 0) { result -> runtime.close(); done(result.getOrDefault(text)) }
}
/**
 * Readable scripts in regex/ whose disabled flag is not set.
 */
private fun MainActivity.regexRules() = jsonFiles("regex").mapNotNull { runCatching { storage.json(it) }.getOrNull() }.filter { !it.optBoolean("disabled") }

/** Copies of [messages] through the enabled promptOnly scripts (placement 1 user, 2 reply; depth 0 is the last message); the chat stays as it is. */
fun MainActivity.runPromptRegex(messages: List<JSONObject>, done: (List<JSONObject>) -> Unit) {
    val rules = regexRules().filter { it.optBoolean("promptOnly") }
    if (rules.isEmpty()) return done(messages)
    // The scripts work on copies made by copyJson, so the chat's own messages keep their text.
    val copies = messages.map { copyJson(it) }
    val runtime = JsRuntime(this)
    fun next(index: Int) {
        // Messages go one at a time, each starting only when the previous callback returns; the
        // runtime is closed after the last one.
        if (index > copies.lastIndex) { runtime.close(); return done(copies) }
        val text = copies[index].optString("mes")
        // depth counts from the end: with 5 messages, index 0 gets depth 4 and the last gets 0.
        runtime.regex(text, JSONArray(rules), if (copies[index].optBoolean("is_user")) 1 else 2, true, copies.lastIndex - index) { result ->
            copies[index].put("mes", result.getOrDefault(text))
            next(index + 1)
        }
    }
    next(0)
}

/**
 * A missing or unreadable enabled.json gives an empty object, so every plugin reads as off.
 */
private fun MainActivity.pluginSwitches() = if (pluginList.exists()) runCatching { storage.json(pluginList) }.getOrNull() ?: JSONObject() else JSONObject()

fun MainActivity.pluginsPage() {
    val content = column()
    content.addView(label(t("默认关闭 · 独立文件空间 · 无密钥访问\n未测试的实验性功能，可能会引发稳定性问题，亟待完善。", "Off by default · own file space · no key access\nExperimental and untested; it may affect stability."), 13f))
    content.addView(label(t("支持 MA.on('beforeSend' / 'afterReceive') 插件。酒馆 DOM / 服务端扩展不能直接加载。", "Supports MA.on('beforeSend' / 'afterReceive') plugins. DOM or server extensions cannot be loaded."), 12f))
    val switches = pluginSwitches()
    storage.files("plugins").filter { it.name.endsWith(".js") }.forEach { file ->
        val toggle = toggle(file.name, switches.optBoolean(file.name))
        // Each switch writes its plugin's flag into enabled.json through the shared switches
        // object.
        toggle.setOnCheckedChangeListener(SettingSwitchListener(toggle.isChecked, toggle, false, this, switches, switches, file.name, pluginList))
        content.addView(card(toggle, button(t("查看 / 编辑源代码", "View source"), R.drawable.ic_text) {
            sheet(file.name, { it.addView(label(file.readText(), 12f).apply { setTextIsSelectable(true) }) })
        }))
    }
    frame(t("插件管理", "Plugins"), scroll(content), listOf(
        button(t("导入 JS 插件", "Import JS plugin"), R.drawable.ic_import) { pick("*/*") { uri ->
            val shown = contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
            savePlugin(shown ?: uri.lastPathSegment.orEmpty().substringAfterLast('/'), readUri(uri)); refresh()
        } },
        button(t("下载", "Download"), R.drawable.ic_download) {
            val url = input(t("原始 .js 文件 URL", "Raw .js file URL"))
            sheet(t("从社区 HTTPS 链接下载", "Download from an HTTPS link"), { it.addView(url) }, t("下载", "Download")) { downloadPlugin(url.text.toString()) }
        },
    ))
}

/** Keeps a plugin under plugins/, switched off until the user turns it on. */
fun MainActivity.savePlugin(name: String, bytes: ByteArray) {
    // Characters other than letters, digits, dot, underscore and hyphen become underscores, and
    // .js is added when missing. For example, "my plugin" becomes my_plugin.js, and a blank name
    // becomes plugin.js.
    val safe = name.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "plugin" }.let { if (it.endsWith(".js")) it else "$it.js" }
    storage.writeBytes(File(storage.folder("plugins"), safe), bytes)
    // The flag is set to false even when a plugin of that name was on before, so a replaced file
    // starts switched off.
    val switches = pluginSwitches().put(safe, false)
    storage.write(pluginList, switches.toString(2))
    toast(t("已下载，保持关闭。请查看源码后启用。", "Saved and kept off. Read the source before you enable it."))
}

fun MainActivity.downloadPlugin(address: String) {
    val url = address.trim().toHttpUrlOrNull()
    // Only HTTPS addresses are fetched; anything else, or text that does not parse as a URL, stops
    // here with a toast.
    if (url == null || !url.isHttps) return toast(t("插件只能从 HTTPS 链接下载", "Plugins download from HTTPS links only"))
    background({
        http.newCall(Request.Builder().url(url).build()).execute().use { response ->
            require(response.isSuccessful) { "HTTP ${response.code}" }
            // The final request after redirects must still be HTTPS, otherwise require fails the
            // download.
            require(response.request.url.isHttps) { t("插件只能从 HTTPS 链接下载", "Plugins download from HTTPS links only") }
            // Reading one byte past the limit separates a body of exactly 1048576 bytes, which is
            // kept, from a larger one, which reads 1048577 bytes and is refused, without reading
            // the rest.
            response.body!!.byteStream().readLimited(1024 * 1024 + 1).also { require(it.size <= 1024 * 1024) { "> 1 MB" } }
        }
    }) { result ->
        result.onSuccess { bytes ->
            val name = url.pathSegments.lastOrNull { it.isNotBlank() } ?: "plugin.js"
            savePlugin(name, bytes)
            // The log keeps only the host, the saved file name and the byte count.
            storage.log(JSONObject().put("event", "plugin_download").put("host", url.host).put("file", name).put("bytes", bytes.size))
            refresh()
        }.onFailure { toast(t("下载失败", "Download failed") + " · " + it.message) }
    }
}

/** Runs [event] through every enabled plugin in turn, each in its own runtime and file space; a failing plugin is passed over. */
fun MainActivity.runHook(event: String, context: JSONObject, done: (JSONObject) -> Unit) {
    val switches = pluginSwitches()
    // Only .js files whose flag is on run, in file-name order, e.g. a.js before b.js.
    val plugins = storage.files("plugins").filter { it.name.endsWith(".js") && switches.optBoolean(it.name) }.sortedBy { it.name }
    fun next(index: Int, current: JSONObject) {
        if (index >= plugins.size) return done(current)
        val file = plugins[index]
        // Each plugin gets a folder under plugins/ named after its file without .js, created when
        // missing.
        val runtime = JsRuntime(this, File(storage.folder("plugins"), file.nameWithoutExtension).apply { mkdirs() })
        runtime.source = file.readText()
        // Each plugin receives the previous plugin's output, and a failure passes its input on
        // unchanged; the runtime is closed before the next plugin starts.
        runtime.hook(event, current) { result -> runtime.close(); next(index + 1, result.getOrDefault(current)) }
    }
    next(0, context)
}
