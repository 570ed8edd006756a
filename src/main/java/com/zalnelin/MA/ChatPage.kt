/*
 * Runs the chat screen for one character card: opening or importing a chat file, drawing its
 * messages, and sending or regenerating replies. Messages live in the activity's chatItems list,
 * while chatCard, chatFile and chatHeader say where saveChat writes them, so loadChat must set
 * those before saveChat or chatPage can use them. A send passes the text through the user-input
 * regex scripts and appends it. generate then builds a prompt from promptOnly-processed copies,
 * runs the beforeSend plugin hook and streams into a message on a worker thread. The generating
 * flag is set by generationStarted and cleared by generationEnded, and while it is set, sending,
 * regenerating, editing, deleting and importing are refused.
 */
package com.zalnelin.MA

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Typeface
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File
import kotlin.concurrent.thread
import kotlin.jvm.internal.Ref
import org.json.JSONArray
import org.json.JSONObject

/**
 * The name shown on the user's own messages and written into new chat headers; a blank or missing
 * userName setting falls back to "User".
 */
fun MainActivity.userName() = prefs.optString("userName").ifBlank { "User" }

/** Opens the card's latest chat, or starts one with its greeting. */
fun MainActivity.openChat(card: File) {
    // Switching chats mid-stream is refused because a running stream holds the current chat list
    // and file.
    if (generating) return toast(t("请先停止生成", "Stop the generation first"))
    val raw = storage.json(card)
    val latest = latestChat(card)
    // With no saved chat, a new one is built from a header naming the user and the character. It
    // holds the card's first_mes as the opening character message, but only when that text is not
    // blank.
    val chat = latest?.let { storage.readChat(it) } ?: Formats.Chat(Formats.header(userName(), name(raw)), mutableListOf<JSONObject>().apply {
        data(raw).optString("first_mes").takeIf { it.isNotBlank() }?.let { add(Formats.message(name(raw), false, it)) }
    })
    // A new chat gets a file under chats/<card file name without extension>/ named by the current
    // time in milliseconds, e.g. 1234567890123.jsonl.
    loadChat(card, latest ?: File(storage.folder("chats/${card.nameWithoutExtension}"), "${System.currentTimeMillis()}.jsonl"), chat)
    // Only a freshly built chat is written here, so its greeting is on disk before any reply; an
    // existing chat file is left as it was read.
    if (latest == null) saveChat()
    openPage { chatPage() }
}

/**
 * Makes the given chat current by setting the card, file and header fields and refilling chatItems
 * in place, so anything holding that same list sees the new messages.
 */
internal fun MainActivity.loadChat(card: File, file: File, chat: Formats.Chat) {
    chatCard = card
    chatFile = file
    chatHeader = chat.header
    chatItems.clear()
    chatItems += chat.messages
    val logs = storage.folder("logs")
    // Only messages whose extra.ma_state is streaming or interrupted go to
    // GenerationJournal.recover, and a recovery that throws counts as 0. For example, two such
    // messages recovering 3 and 0 events plus one that throws give a total of 3, which triggers a
    // save.
    val recovered = chatItems.filter { it.optJSONObject("extra")?.optString("ma_state") in setOf("streaming", "interrupted") }
        .sumOf { runCatching { GenerationJournal.recover(it, logs) }.getOrDefault(0) }
    if (recovered > 0) {
        saveChat()
        toast(t("已恢复 $recovered 条未写入聊天快照的事件", "Recovered $recovered events that were not in the chat snapshot"))
    }
}

/**
 * Writes the whole current chat through Formats.serialize; with no chat file set it returns
 * without writing.
 */
fun MainActivity.saveChat() {
    val file = chatFile ?: return
    storage.write(file, Formats.serialize(Formats.Chat(chatHeader, chatItems)))
}

/**
 * Builds the page for chatCard: a list bound to chatItems, a composer bar overlaid at the bottom,
 * and Preview and More buttons in the title bar. It returns at once when no card is open.
 */
private fun MainActivity.chatPage() {
    val card = chatCard ?: return
    // Stacking from the bottom with normal transcript mode keeps the newest message in view as
    // items arrive; the 104dp bottom padding leaves room for the composer panel laid over the
    // list.
    val list = ListView(this).apply { divider = null; setPadding(dp(8), 0, dp(8), dp(104)); isStackFromBottom = true; transcriptMode = ListView.TRANSCRIPT_MODE_NORMAL }
    val chatAdapter = MainActivity.ChatAdapter(this, chatItems)
    // The adapter is stored on the activity as well, so send, regenerate, afterReply and
    // generationEnded can redraw this list.
    adapter = chatAdapter
    list.adapter = chatAdapter
    val edit = input(t("输入消息…", "Type a message…")).apply {
        isSingleLine = false; maxLines = 6; inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    val full = ImageButton(this).apply { setImageResource(R.drawable.ic_fullscreen); contentDescription = t("全屏输入", "Fullscreen input"); background = null; visibility = View.GONE }
    val stage = FrameLayout(this)
    val editParams = FrameLayout.LayoutParams(-1, -2)
    stage.addView(edit, editParams)
    stage.addView(full, FrameLayout.LayoutParams(dp(36), dp(36), Gravity.TOP or Gravity.END))
    val send = button(t("发送", "Send"), R.drawable.ic_send) { send(edit) }
    // Stop only asks api to cancel; the generating flag is not cleared here, so Send stays hidden
    // until the generation actually ends.
    val stop = button(t("停止生成", "Stop"), R.drawable.ic_stop) { api.cancel(); toast(t("正在停止，保留已收到内容…", "Stopping; what arrived is kept…")) }
    // Send and Stop sit in the same FrameLayout; onGeneratingChanged below makes exactly one of
    // them visible at a time.
    val actions = FrameLayout(this).apply { addView(send); addView(stop) }
    val bar = row().apply { setPadding(dp(8), dp(8), dp(8), dp(8)) }
    bar.addView(stage, LinearLayout.LayoutParams(0, -2, 1f))
    val actionsParams = LinearLayout.LayoutParams(-2, -2).apply { marginStart = dp(6) }
    bar.addView(actions, actionsParams)
    // The watcher gets fresh holders for the last shown state, line count and height.
    // composerBarUpdateFullscreenAffordance compares against these on every text change and
    // adjusts the views and layout params passed alongside.
    edit.addTextChangedListener(ComposerBarTextWatcher(edit, this, Ref.BooleanRef(), Ref.IntRef(), Ref.IntRef(), full, editParams, stage, actionsParams, actions, bar))
    full.setOnClickListener { openFullscreenComposer(edit) }
    // The composer panel is laid over the list at the bottom of the frame; the glass preference
    // counts as on when it is absent.
    val composer = GlassPanel(this, list, surface, prefs.optBoolean("glass", true)).apply {
        addView(bar, FrameLayout.LayoutParams(-1, -2))
        layoutParams = FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM)
    }
    // Replacing onGeneratingChanged ties the activity's generating flag to this page's two
    // buttons, and calling it once sets their starting visibility.
    onGeneratingChanged = {
        send.visibility = if (generating) View.GONE else View.VISIBLE
        stop.visibility = if (generating) View.VISIBLE else View.GONE
    }
    onGeneratingChanged()
    frame(name(storage.json(card)), list, listOf(
        button(t("预览", "Preview"), R.drawable.ic_preview) { promptPreview() }.apply { contentDescription = t("预览发送给模型的提示词", "Preview the prompt sent to the model") },
        button(t("更多", "More"), R.drawable.ic_more) { chatMenu() },
    ), listOf(composer))
}

private fun MainActivity.chatMenu() {
    val card = chatCard ?: return
    val title = name(storage.json(card))
    // Both exports serialize the live header and chatItems at tap time, naming the file after the
    // card's character name.
    menu(R.style.RightMenuMotion, t("聊天更多选项", "Chat options"), listOf(
        t("重新生成", "Regenerate") to { regenerate() },
        t("导入对话", "Import chat") to { pick("*/*") { importChat(it) } },
        t("导出 JSONL", "Export JSONL") to { export("$title.jsonl", "application/octet-stream", Formats.serialize(Formats.Chat(chatHeader, chatItems)).toByteArray()) },
        t("导出纯文本", "Export plain text") to { export("$title.txt", "text/plain", Formats.txt(Formats.Chat(chatHeader, chatItems)).toByteArray()) },
    ))
}

/**
 * Stores an imported chat as a new file for the current card instead of overwriting the open one.
 * It makes that chat current, saves it and refreshes the page, and it is refused while generating.
 */
private fun MainActivity.importChat(uri: android.net.Uri) {
    if (generating) return toast(t("请先停止生成", "Stop the generation first"))
    val card = chatCard ?: return
    val chat = Formats.chat(readUri(uri).toString(Charsets.UTF_8))
    loadChat(card, File(storage.folder("chats/${card.nameWithoutExtension}"), "${System.currentTimeMillis()}.jsonl"), chat)
    saveChat()
    toast(t("已导入", "Imported"))
    refresh()
}

/**
 * Builds the view for one message: a bubble tinted towards accent for user messages and towards
 * ink otherwise. Its size comes from the padding, radius, shadow, fontSize and lineSpace
 * preferences, which default to 14, 18, 1, 17 and 5. The bubble then gets the name, any reasoning,
 * either an edit box or the text, a state note and, with two or more swipes, a pager.
 */
internal fun MainActivity.messageView(adapter: MainActivity.ChatAdapter, position: Int): View {
    val message = adapter.items[position]
    val extra = message.optJSONObject("extra") ?: JSONObject()
    val pad = dp(prefs.optInt("padding", 14))
    val box = column().apply {
        background = panel(prefs.optInt("radius", 18), if (message.optBoolean("is_user")) blend(surface, accent) else blend(surface, ink))
        elevation = dp(prefs.optInt("shadow", 1)).toFloat()
        setPadding(pad, pad, pad, pad)
    }
    box.addView(label(message.optString("name"), 13f, true))
    Formats.reasoning(message).takeIf { it.isNotBlank() }?.let {
        box.addView(label(t("思考过程", "Reasoning") + "\n" + it, 13f).apply { alpha = 0.7f; setTypeface(typeface, Typeface.ITALIC) })
    }
    // Only the row whose position equals adapter.editing shows the editor; -1, as Cancel sets it,
    // means no row is being edited.
    if (adapter.editing == position) {
        val input = input(t("编辑消息", "Edit message"), message.optString("mes"), 4)
        box.addView(input)
        box.addView(row().apply {
            // The save action receives the message's existing extra object, or the new one created
            // above, which is stored into the message first so that whatever it records stays with
            // the message.
            addView(button(t("保存编辑", "Save"), R.drawable.ic_save, MessageEditSaveAction(this@messageView, message, input, message.optJSONObject("extra") ?: extra.also { message.put("extra", it) }, position, adapter)))
            addView(button(t("取消编辑", "Cancel")) { adapter.editing = -1; adapter.notifyDataSetChanged() })
        })
    } else {
        box.addView(label(message.optString("mes").ifEmpty { t("（空消息）", "(empty message)") }, prefs.optInt("fontSize", 17).toFloat()).apply {
            setLineSpacing(dp(prefs.optInt("lineSpace", 5)).toFloat(), 1f)
        })
        // The tap-to-menu listener is attached only outside edit mode, so taps on a bubble being
        // edited do not open the menu.
        box.setOnClickListener { messageMenu(adapter, position) }
    }
    when (extra.optString("ma_state")) {
        "streaming" -> box.addView(label(t("正在接收 · 输出实时保存", "Receiving · saved as it arrives"), 12f))
        "interrupted" -> box.addView(label(t("部分输出已保留", "Partial output kept"), 12f))
    }
    // The pager passes SwipeSwitchAction the raw neighbouring indices: with swipe_id 0 of 3 swipes
    // the label reads 1/3 and the buttons carry -1 and 1.
    message.optJSONArray("swipes")?.takeIf { it.length() > 1 }?.let { swipes ->
        val current = message.optInt("swipe_id", 0)
        box.addView(row().apply {
            addView(button("‹", 0, SwipeSwitchAction(this@messageView, message, current - 1, swipes, adapter)).apply { contentDescription = t("上一条生成", "Previous reply") })
            addView(label("  ${current + 1}/${swipes.length()}  ", 13f))
            addView(button("›", 0, SwipeSwitchAction(this@messageView, message, current + 1, swipes, adapter)).apply { contentDescription = t("下一条生成", "Next reply") })
        })
    }
    return FrameLayout(this).apply { setPadding(0, dp(4), 0, dp(4)); addView(box) }
}

/**
 * Looks the message up again by position and returns if it is gone. busy throws an error asking to
 * stop generating, and Edit and Delete call it first, so their changes never happen while a reply
 * is streaming.
 */
private fun MainActivity.messageMenu(adapter: MainActivity.ChatAdapter, position: Int) {
    val message = chatItems.getOrNull(position) ?: return
    val busy = { if (generating) error(t("请先停止生成", "Stop the generation first")) }
    // Regenerate is offered only on the last message and only when that is a character message;
    // otherwise takeIf yields null and listOfNotNull drops the entry.
    menu(R.style.MenuMotion, message.optString("name"), listOfNotNull(
        t("原地编辑", "Edit in place") to { busy(); adapter.editing = position; adapter.notifyDataSetChanged() },
        t("复制消息", "Copy message") to {
            (getSystemService(android.content.Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("message", message.optString("mes")))
            toast(t("已复制", "Copied"))
        },
        t("查看生成与编辑元数据", "Generation and edit metadata") to { details(message) },
        t("查看原始输出", "Raw output") to { rawOutput(message) },
        t("渲染预览", "Render preview") to { renderPreview(message) },
        (t("重新生成", "Regenerate") to { regenerate() }).takeIf { position == chatItems.lastIndex && !message.optBoolean("is_user") },
        t("删除此条", "Delete message") to {
            busy()
            confirm(t("删除此条", "Delete message"), t("确认永久删除此条消息及其候选历史？", "Delete this message and its alternative replies for good?")) {
                // Removal drops the whole message object, swipes included, then saves the chat and
                // redraws the list.
                chatItems.remove(message)
                saveChat()
                adapter.notifyDataSetChanged()
            }
        },
    ))
}

/**
 * Shows a message's generation and edit metadata in a fixed order. Blank strings are turned into
 * null, like absent opt values, and the candidate row reads swipe_id + 1 over the swipe count,
 * e.g. swipe_id 1 of 3 swipes gives 2/3.
 */
private fun MainActivity.details(message: JSONObject) {
    val extra = message.optJSONObject("extra") ?: JSONObject()
    val values = linkedMapOf<String, Any?>(
        t("名称", "Name") to message.optString("name"),
        t("时间", "Time") to message.optString("send_date"),
        t("模型", "Model") to extra.optString("model").ifBlank { null },
        t("状态", "State") to extra.optString("ma_state").ifBlank { null },
        "finish_reason" to extra.opt("finish_reason"),
        "usage" to extra.opt("usage"),
        t("耗时", "Duration") to extra.opt("ma_duration_ms")?.let { "$it ms" },
        t("生成记录", "Generation journal") to extra.optString("ma_journal").ifBlank { null },
        t("候选", "Replies") to message.optJSONArray("swipes")?.let { "${message.optInt("swipe_id") + 1}/${it.length()}" },
        t("已编辑", "Edited") to extra.optString("ma_edited").ifBlank { null },
    )
    // The record size is the character length of the message's JSON text.
    sheet(t("元数据（关闭即可，不修改）", "Metadata (close to leave it unchanged)"),
        DetailRowsSheet(this, message.optString("name"), message, t("记录大小：${message.toString().length}", "Record size: ${message.toString().length}"), values))
}

private fun MainActivity.rawOutput(message: JSONObject) {
    // Prefers ma_original_output, which afterReply stores before a regex or plugin rewrites a
    // reply; with none, or a blank one, the current text is shown.
    val raw = message.optJSONObject("extra")?.optString("ma_original_output")?.ifBlank { null } ?: message.optString("mes")
    sheet(t("原始输出", "Raw output"), { it.addView(label(raw, 14f).apply { setTextIsSelectable(true) }) })
}

private fun MainActivity.renderPreview(message: JSONObject) {
    val web = WebView(this).apply {
        webViewClient = RenderPreviewWebViewClient()
        settings.javaScriptEnabled = false
        // JavaScript is off and newlines become <br>; the rest of the message text goes into the
        // HTML unchanged, so any markup in it renders.
        loadDataWithBaseURL(null, "<!doctype html><meta charset=\"utf-8\"><body>${message.optString("mes").replace("\n", "<br>")}</body>", "text/html", "utf-8", null)
    }
    sheet(t("渲染预览", "Render preview"), { it.addView(web, LinearLayout.LayoutParams(-1, dp(360))) })
}

/** The prompt that the next request would send, without sending it. */
private fun MainActivity.promptPreview() {
    // Builds the prompt from the same card, preset, books and prefs as generate, but from the raw
    // chatItems, with no promptOnly regex, entry-state changes or beforeSend hook, and nothing is
    // sent.
    val card = storage.json(chatCard ?: return)
    val books = listOf(card) + globalBooks()
    val result = PromptBuilder().build(card, chatItems, currentPreset(), books, prefs)
    val messages = result.messages.objects()
    // chars is the sum of the content lengths, e.g. prompts of 120 and 30 characters give 150.
    val chars = messages.sumOf { it.optString("content").length }
    val summary = t("提示 ${messages.size} 条 · $chars 字 · 激活 ${result.activeDetails.size} 项", "${messages.size} prompts · $chars characters · ${result.activeDetails.size} active") +
        (if (result.warnings.isEmpty()) "" else t(" · 警告 ${result.warnings.size}", " · ${result.warnings.size} warnings"))
    val roles = linkedMapOf<String, Any?>()
    // Counts prompts per displayed role, e.g. 3 System, 2 User, 2 Assistant; roleName files any
    // role other than user or assistant under System.
    messages.groupingBy { it.optString("role") }.eachCount().forEach { (role, count) -> roles[roleName(role)] = count }
    sheet(t("提示词预览", "Prompt preview"), { layout ->
        DetailRowsSheet(this, summary, JSONObject(), t("角色分色 · 可滚动查看完整发送内容", "Coloured by role · scroll for everything sent"), roles).invoke(layout)
        messages.forEach { item ->
            val role = item.optString("role")
            layout.addView(card(label(roleName(role), 12f, true), label(item.optString("content"), 13f)).apply {
                background = panel(12, when (role) { "user" -> blend(surface, accent); "assistant" -> blend(surface, ink); else -> surface })
            })
        }
        result.warnings.forEach { layout.addView(label("⚠ $it", 13f)) }
        layout.addView(label(t("激活条目 ${result.activeDetails.size} 项", "${result.activeDetails.size} active entries"), 14f, true))
        if (result.activeDetails.isEmpty()) layout.addView(label(t("没有可列出的激活条目", "No active entries to list"), 13f))
        result.activeDetails.forEach { entry ->
            layout.addView(label("${entry.name} · ${roleName(entry.role)}", 13f).apply { setOnClickListener { activeEntry(entry, books) } })
        }
    })
}

/**
 * Maps user and assistant to their labels and every other role, including empty, to System.
 */
private fun MainActivity.roleName(role: String) = when (role) { "user" -> t("用户", "User"); "assistant" -> t("助手", "Assistant"); else -> t("系统", "System") }

/**
 * An id of the form world:<book index>:<key> opens that entry in an editable fields sheet. The
 * index counts books after duplicates with the same JSON text are removed, and the key matches an
 * entry's uid, else its id, else its position. For example, world:1:7 opens the entry with uid 7
 * in the second distinct book; any other id, or no match, shows only the entry's content.
 */
private fun MainActivity.activeEntry(entry: PromptBuilder.ActiveEntry, books: List<JSONObject>) {
    val parts = entry.id.split(":")
    val book = if (parts.size == 3 && parts[0] == "world") books.distinctBy { it.toString() }.getOrNull(parts[1].toInt()) else null
    val entries = book?.let { Formats.entries(it) }.orEmpty()
    val index = entries.indices.firstOrNull { i -> entries[i].optString("uid").ifBlank { entries[i].optString("id").ifBlank { i.toString() } } == parts.getOrNull(2) }
    if (book != null && index != null) sheet(entry.name, WorldEntryFieldsSheet(this, book, JSONArray(entries), entries[index], index, true))
    else sheet(entry.name, { it.addView(label(entry.content, 13f).apply { setTextIsSelectable(true) }) })
}

/**
 * The checks run in order: not generating, text not blank, url and model set. Only after all pass
 * is the field cleared and generating set, before the user-input regex (placement 1) runs
 * asynchronously.
 */
fun MainActivity.send(edit: EditText) {
    val text = edit.text.toString()
    if (generating) return toast(t("请先停止生成", "Stop the generation first"))
    if (text.isBlank()) return toast(t("请输入消息", "Enter a message"))
    if (prefs.optString("url").isBlank() || prefs.optString("model").isBlank()) return toast(t("请先配置 API 与模型", "Set up the API and model first"))
    // Clearing the field and setting generating before runRegex calls back means a second tap
    // meanwhile is refused instead of sending the same text twice.
    edit.setText("")
    generationStarted()
    runRegex(text, 1) { processed ->
        chatItems += Formats.message(userName(), true, processed)
        saveChat()
        adapter?.notifyDataSetChanged()
        generate(null)
    }
}

/**
 * Adds a new swipe to the last message, which must be a character message, saves it, and streams
 * the new reply into that same message object.
 */
fun MainActivity.regenerate() {
    if (generating) return toast(t("请先停止生成", "Stop the generation first"))
    val last = chatItems.lastOrNull()
    if (last == null || last.optBoolean("is_user")) return toast(t("只能重新生成角色消息", "Only character messages can be regenerated"))
    if (prefs.optString("url").isBlank() || prefs.optString("model").isBlank()) return toast(t("请先配置 API 与模型", "Set up the API and model first"))
    Formats.newSwipe(last)
    saveChat()
    adapter?.notifyDataSetChanged()
    generationStarted()
    generate(last)
}

/**
 * generating is set before onGeneratingChanged so that the callback shows Stop, and api.prepare
 * runs before generate issues any request.
 */
private fun MainActivity.generationStarted() {
    generating = true
    api.prepare()
    onGeneratingChanged()
}

/**
 * Clears the flag and the stream buffer, swaps the buttons back and redraws the list; the error
 * paths of generate and stream both end here.
 */
fun MainActivity.generationEnded() {
    generating = false
    streamBuffer = null
    onGeneratingChanged()
    adapter?.notifyDataSetChanged()
}

/** Builds the prompt for [target] (a new reply when null) from the history as the promptOnly scripts change it, and streams the reply into it. */
private fun MainActivity.generate(target: JSONObject?) = runPromptRegex(chatItems.filter { it !== target }) { history ->
    try {
        // The history handed in has target removed by identity before the promptOnly scripts run,
        // so a reply being regenerated is not part of its own prompt; for a new reply (target
        // null) nothing is removed.
        val card = storage.json(chatCard!!)
        val preset = currentPreset()
        val builder = PromptBuilder()
        val built = builder.build(card, history, preset, listOf(card) + globalBooks(), prefs)
        // Entry state lives in the chat header under chat_metadata.ma_entry_state, which is
        // created when absent. applyEntryChanges reads the previous state and the new one replaces
        // it, reaching disk with the next saveChat.
        val metadata = chatHeader.optJSONObject("chat_metadata") ?: JSONObject().also { chatHeader.put("chat_metadata", it) }
        val changes = builder.applyEntryChanges(built, metadata.optJSONObject("ma_entry_state"))
        metadata.put("ma_entry_state", changes.state)
        // A missing preset becomes an empty JSONObject, so request always receives one.
        val request = builder.request(prefs.optString("model"), changes.result.messages, preset ?: JSONObject())
        // The beforeSend plugins may rewrite the request; stream then fills target, or a new empty
        // character message named after the card.
        runHook("beforeSend", request) { stream(it, target ?: Formats.message(name(card), false, "")) }
    } catch (e: Exception) {
        // Any exception thrown while building ends the generation and shows its message, or a
        // generic one when the message is null.
        generationEnded()
        toast(e.message ?: t("无法完成操作", "The action could not be completed"))
    }
}

/**
 * Captures the current file, header and items list before the worker starts, and hands them to the
 * start, completion and failure tasks. A StreamUiBuffer tied to a new journal file under logs/
 * receives chunks from api.stream through push.
 */
private fun MainActivity.stream(request: JSONObject, message: JSONObject) {
    // With no chat file there is nowhere to save, so the generation ends at once.
    val file = chatFile ?: return generationEnded()
    val header = chatHeader
    val items = chatItems
    // extra is created on the message if absent, so every task receives the same object to record
    // state into.
    val extra = message.optJSONObject("extra") ?: JSONObject().also { message.put("extra", it) }
    val buffer = MainActivity.StreamUiBuffer(this, message, GenerationJournal(File(storage.folder("logs"), "generation-${storage.id()}.jsonl")))
    streamBuffer = buffer
    val url = prefs.optString("url")
    val key = prefs.optString("key")
    val model = request.optString("model")
    val started = System.currentTimeMillis()
    thread {
        // The start task is posted from the worker before the request begins, so on the UI thread
        // it runs ahead of the completion or failure task.
        runOnUiThread(StreamStartTask(file, this, header, message, buffer, request, extra, started, items))
        try {
            // api.stream blocks this worker thread until the stream ends or is cancelled; the last
            // argument is a callback that does nothing.
            val result = api.stream(url, key, request, buffer::push) { _, _ -> }
            runOnUiThread { StreamCompleteAction(buffer, request, message, extra, result, this, header, started, items, file, model).invoke() }
        } catch (e: Exception) {
            // A blank or missing exception message falls back to the exception's class name, e.g.
            // SocketTimeoutException.
            runOnUiThread(StreamFailureTask(this, e.message?.ifBlank { null } ?: e.javaClass.simpleName, model, message, started, extra))
        }
    }
}

/** A finished reply goes through the enabled regex scripts and plugins; a changed reply keeps its original; [done] runs last. */
fun MainActivity.afterReply(message: JSONObject, save: () -> Unit, done: () -> Unit) {
    // original is the text as streamed. It goes through the reply regex (placement 2), and that
    // result goes to the afterReceive hook under the key text.
    val original = message.optString("mes")
    runRegex(original, 2) { replaced ->
        runHook("afterReceive", JSONObject().put("text", replaced)) { output ->
            val text = output.optString("text", replaced)
            if (text != original) {
                val extra = message.optJSONObject("extra") ?: JSONObject().also { message.put("extra", it) }
                // An existing ma_original_output is kept, so the earliest recorded text survives
                // later rewrites of the same message.
                if (!extra.has("ma_original_output")) extra.put("ma_original_output", original)
                message.put("mes", text)
                save()
                adapter?.notifyDataSetChanged()
            }
            // done runs whether or not the text changed; the save and the redraw happen only when
            // it did.
            done()
        }
    }
}

/**
 * Opens a drawer over the root holding a taller copy of the bar's text, and returns at once if one
 * is already open, as tracked by fullscreenComposerLayer. The drawer slides up from below, and
 * closing it copies the text back into the bar.
 */
fun MainActivity.openFullscreenComposer(bar: EditText) {
    if (fullscreenComposerLayer != null) return
    val input = input(t("在这里输入长文本…", "Type long text here…"), bar.text.toString(), 10)
    val state = MainActivity.ComposerDrawerState(bar, input)
    val sheet = GlassPanel(this, root.getChildAt(0) ?: root, surface, prefs.optBoolean("glass", true))
    // The drawer state rides on the sheet's tag, so it can be recovered from the sheet alone.
    sheet.tag = state
    sheet.addView(column().apply {
        addView(row().apply {
            addView(label(t("全屏输入", "Fullscreen input"), 16f, true), LinearLayout.LayoutParams(0, -2, 1f))
            addView(button(t("收起全屏输入", "Close fullscreen input"), R.drawable.ic_close) { closeFullscreenComposer(state, sheet, true) })
        })
        addView(input, LinearLayout.LayoutParams(-1, 0, 1f))
    }, FrameLayout.LayoutParams(-1, -1))
    // topInset keeps 56dp clear above the drawer and is also handed to the open-end listener.
    val topInset = dp(56)
    root.addView(sheet, FrameLayout.LayoutParams(-1, -1, Gravity.TOP).apply { topMargin = topInset; leftMargin = dp(8); rightMargin = dp(8) })
    fullscreenComposerLayer = sheet
    // Starts at least 400dp below its resting place, e.g. a root still 0 px tall before layout
    // gives dp(400), then slides up over 220 ms.
    sheet.translationY = root.height.coerceAtLeast(dp(400)).toFloat()
    sheet.animate().translationY(0f).setDuration(220).setListener(FullscreenComposerOpenEndListener(this, sheet, topInset)).start()
    input.requestFocus()
}

fun MainActivity.closeFullscreenComposer(state: MainActivity.ComposerDrawerState, sheet: FrameLayout, refocus: Boolean) {
    // Slides the drawer down by the same distance used to open it, over 200 ms, with a listener
    // holding what closeFullscreenComposerFinish needs.
    sheet.animate().translationY(root.height.coerceAtLeast(dp(400)).toFloat()).setDuration(200)
        .setListener(CloseFullscreenComposerListener(state, sheet, this, refocus)).start()
}

/**
 * Copies the drawer text back into the bar with the cursor at its end, then detaches the sheet.
 * fullscreenComposerLayer is cleared only if it still points at this sheet, so a newer drawer is
 * not forgotten.
 */
fun closeFullscreenComposerFinish(state: MainActivity.ComposerDrawerState, sheet: FrameLayout, owner: MainActivity, refocus: Boolean) {
    // The listener is removed first so it does not fire again for later animations on this sheet.
    sheet.animate().setListener(null)
    state.bar.setText(state.input.text)
    state.bar.setSelection(state.bar.length())
    (sheet.parent as? ViewGroup)?.removeView(sheet)
    if (owner.fullscreenComposerLayer === sheet) owner.fullscreenComposerLayer = null
    if (refocus) state.bar.requestFocus()
}

/** Shows the fullscreen button once the text grows past two lines; redoes the layout only when something changed. */
fun composerBarUpdateFullscreenAffordance(owner: MainActivity, edit: EditText, lastShow: Ref.BooleanRef, lastLines: Ref.IntRef, lastHeight: Ref.IntRef, full: ImageButton,
    editParams: FrameLayout.LayoutParams, stage: FrameLayout, actionsParams: LinearLayout.LayoutParams, actions: FrameLayout, bar: LinearLayout) {
    // Takes the larger of the laid-out line count and newlines plus one, so typed newlines count
    // even before layout; e.g. "a\nb\nc" gives at least 3.
    val lines = maxOf(edit.lineCount, edit.text.count { it == '\n' } + 1)
    // For example, three lines, or a single line of 121 characters, shows the button.
    val show = lines > 2 || edit.text.length > 120
    // Returns when the shown state, line count and height all match the previous pass, avoiding a
    // relayout on every keystroke.
    if (show == lastShow.element && lines == lastLines.element && edit.height == lastHeight.element) return
    lastShow.element = show
    lastLines.element = lines
    lastHeight.element = edit.height
    full.visibility = if (show) View.VISIBLE else View.GONE
    // The 36dp end margin keeps the text from running under the button in the top corner.
    editParams.marginEnd = if (show) owner.dp(36) else 0
    edit.layoutParams = editParams
    // Multi-line text pins Send and Stop to the bottom of the bar; a single line centres them.
    actionsParams.gravity = if (lines > 1) Gravity.BOTTOM else Gravity.CENTER_VERTICAL
    actions.layoutParams = actionsParams
    stage.requestLayout()
    bar.requestLayout()
}
