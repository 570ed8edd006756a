/*
 * Turns a character card, a chat log, an optional preset, world books and settings into an ordered
 * array of chat-completion messages. `build` first runs the `setvar` macros found in enabled
 * preset prompts. It then scans world-book entries against recent chat text and collects the
 * active ones into before, after and depth lists. Next it emits preset prompts and card fields
 * through marker and instruction helpers, which drop repeated role-and-content pairs. Last, it
 * wraps the chat around the instruction block. `applyEntryChanges` takes a `Result` from `build`
 * and the fingerprint state from an earlier call, and inserts change notices before the last user
 * message. `request` wraps a message array into a streaming request body. One `MacroContext` per
 * `build` call holds macro variables and adds to the same warning set that the `Result` reports.
 */
package com.zalnelin.MA

import java.security.MessageDigest
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.format.DateTimeFormatter
import kotlin.random.Random
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no fields, so one instance can serve many `build` calls; all per-call state lives in
 * locals and in the `MacroContext` created inside `build`.
 */
class PromptBuilder {
    /**
     * One instruction or world-book entry that reached the output. The `id` carries a prefix such
     * as `world:`, `marker:`, `preset:`, `direct:` or `card-user:`, and `applyEntryChanges` keys
     * its state by it.
     */
    data class ActiveEntry(
        val id: String,
        val name: String,
        val role: String,
        val content: String
    )

    /**
     * `activeEntries` holds distinct display names; `activeDetails` holds one entry per id, and
     * those entries are the ones fingerprinted for change tracking.
     */
    data class Result(
        val messages: JSONArray,
        val warnings: List<String>,
        val activeEntries: List<String> = emptyList(),
        val activeDetails: List<ActiveEntry> = emptyList()
    )

    /**
     * The `state` object is what a caller passes back as `previous` on the next
     * `applyEntryChanges` call.
     */
    data class StateResult(val result: Result, val state: JSONObject)

    /**
     * Recursively flattens any JSON value to text. Arrays keep only non-blank items, joined by
     * newlines. Objects prefer `text`, then `content`, then `value`, then their own JSON text.
     * Example: `["a", null, {"text":"b"}]` gives "a\nb".
     */
    private fun text(value: Any?): String = when (value) {
        null, JSONObject.NULL -> ""
        is String -> value
        is JSONArray -> (0 until value.length()).mapNotNull { index ->
            text(value.opt(index)).takeIf { it.isNotBlank() }
        }.joinToString("\n")
        is JSONObject -> value.optString("text", value.optString("content", value.optString("value", value.toString())))
        else -> value.toString()
    }

    /**
     * Unknown, blank or null roles all become "system", so a typo in a preset role never produces
     * an invalid role.
     */
    private fun role(value: String?): String = when (value?.trim()?.lowercase()) {
        "user", "human", "u" -> "user"
        "assistant", "model", "char", "character", "bot", "a" -> "assistant"
        else -> "system"
    }

    /**
     * `mes` wins over `content`; `content` is used only when `mes` is missing or JSON null.
     */
    private fun messageText(message: JSONObject): String =
        text(message.opt("mes").takeIf { it != JSONObject.NULL } ?: message.opt("content"))

    /**
     * Message text plus the original output and reasoning fields from `extra`,
     * used when scanning world-book keys.
     */
    fun searchableMessageText(message: JSONObject): String = buildString {
        append(messageText(message))
        val extra = message.optJSONObject("extra")
        // The original output goes on its own line so world-book keys can match text that the
        // stored message no longer shows.
        extra?.optString("ma_original_output")
            ?.takeIf { it.isNotBlank() }
            ?.let { append('\n').append(it) }
        extra?.let { source ->
            val keys = listOf(
                "reasoning", "reasoning_content", "thinking", "thought", "thoughts",
                "analysis", "analysis_content", "reflection"
            )
            // Each non-blank reasoning-style field is appended in the listed order, each on a new
            // line.
            keys.map { source.optString(it) }
                .filter { it.isNotBlank() }
                .forEach { append('\n').append(it) }
        }
    }

    /**
     * A blank role never counts as user; a non-blank role counts only when `role()` maps it to
     * "user".
     */
    private fun JSONObject.isUserMessage(): Boolean = optBoolean("is_user") ||
        optString("role").takeIf { it.isNotBlank() }?.let(::role) == "user"

    /**
     * Any unrecognised role, such as "narrator", maps to "system" in `role()` and so counts as a
     * system message here, which drops it from scans and from the chat output.
     */
    private fun JSONObject.isSystemMessage(): Boolean = optBoolean("is_system") ||
        optString("role").takeIf { it.isNotBlank() }?.let(::role) == "system"

    /**
     * The lookup order is identifier, then id, then name. `fallback` applies only when `name` is
     * absent; a present but empty name yields "".
     */
    private fun promptId(value: JSONObject, fallback: String = ""): String = value.optString("identifier").ifBlank {
        value.optString("id").ifBlank { value.optString("name", fallback) }
    }

    /**
     * When `content` is absent, the lookup tries text, then prompt, then value. A key that is
     * present but empty still wins: `{"text":"","prompt":"p"}` yields "".
     */
    private fun promptContent(value: JSONObject): String {
        val content = value.opt("content")
        return if (content == null || content == JSONObject.NULL) {
            value.optString("text", value.optString("prompt", value.optString("value")))
        } else {
            text(content)
        }
    }

    /**
     * Accepts prompts as an array or as an object keyed by identifier. In the object form the key
     * fills in `identifier` when neither `identifier` nor `id` is set, scalar values become
     * content-only prompts, and null values are dropped.
     */
    private fun prompts(preset: JSONObject?): List<JSONObject> = when (val value = preset?.opt("prompts")) {
        is JSONArray -> objects(value).map(::copyJson)
        is JSONObject -> value.keys().asSequence().mapNotNull { key ->
            when (val item = value.opt(key)) {
                is JSONObject -> copyJson(item).also { copy ->
                    if (copy.optString("identifier").isBlank() && copy.optString("id").isBlank()) {
                        copy.put("identifier", key)
                    }
                }
                null, JSONObject.NULL -> null
                else -> JSONObject().put("identifier", key).put("content", text(item))
            }
        }.toList()
        else -> emptyList()
    }

    private fun array(value: JSONObject, a: String, b: String = ""): JSONArray =
        value.optJSONArray(a) ?: value.optJSONArray(b) ?: JSONArray()

    /**
     * Flattens nested arrays and objects into keyword strings. Scalars are split on ASCII or
     * full-width commas and semicolons and on newlines. Example: "a, b;c" gives [a, b, c].
     */
    private fun stringListFlatten(raw: Any?): List<String> = when {
        raw == null || raw == JSONObject.NULL -> emptyList()
        raw is JSONArray -> (0 until raw.length()).flatMap { stringListFlatten(raw.opt(it)) }
        raw is JSONObject -> raw.keys().asSequence().flatMap { stringListFlatten(raw.opt(it)).asSequence() }.toList()
        else -> raw.toString().split(Regex("[,\\n，；;]")).map(String::trim).filter { it.isNotBlank() }
    }

    /**
     * Keys from every listed field are merged, and duplicates are dropped while first-seen order
     * is kept.
     */
    private fun JSONObject.stringList(vararg keys: String): List<String> =
        keys.flatMap { stringListFlatten(opt(it)) }.distinct()

    /**
     * Takes the first listed key that is present and non-null, even if it is empty:
     * `{"content":"","text":"x"}` yields "".
     */
    private fun JSONObject.worldContent(): String {
        val raw = listOf("content", "text", "value", "prompt", "entry")
            .firstNotNullOfOrNull { key -> opt(key).takeIf { it != null && it != JSONObject.NULL } }
            ?: return ""
        return text(raw)
    }

    /**
     * Accepts `prompt_order` or `promptOrder` as a bare entry array, a list of orders, a single
     * order object, or a map from character id to order.
     */
    private fun orders(preset: JSONObject?): List<JSONObject> {
        val raw = preset?.opt("prompt_order") ?: preset?.opt("promptOrder") ?: return emptyList()
        return when (raw) {
            // An array made only of plain prompt entries is a single order; otherwise it lists several orders.
            is JSONArray -> objects(raw).let { direct ->
                if (raw.length() > 0 && (direct.isEmpty() || direct.all { it.has("identifier") && !it.has("order") })) {
                    // Example: `[{"identifier":"main"},"chatHistory"]` becomes one order; an array
                    // of plain strings also lands here because it contains no objects.
                    listOf(JSONObject().put("order", raw))
                } else direct
            }
            is JSONObject -> if (raw.has("order") || raw.has("entries") || raw.has("character_id")) {
                // An object that already has order, entries or character_id is treated as one
                // order.
                listOf(raw)
            } else {
                // In the map form, each key becomes `character_id`, and numeric keys are converted
                // to Int so the lookup in `build` matches both forms.
                raw.keys().asSequence().mapNotNull { key ->
                    when (val value = raw.opt(key)) {
                        is JSONObject -> copyJson(value).also { copy ->
                            if (!copy.has("character_id")) copy.put("character_id", key.toIntOrNull() ?: key)
                        }
                        is JSONArray -> JSONObject().put("character_id", key.toIntOrNull() ?: key).put("order", value)
                        else -> null
                    }
                }.toList()
            }
            else -> emptyList()
        }
    }

    /**
     * Normalises an order into objects that each carry an `identifier`. Bare strings are enabled
     * entries. In the map form, a Boolean value is the enabled flag and any other scalar counts as
     * enabled.
     */
    private fun orderEntries(order: JSONObject?): List<JSONObject> {
        val raw = order?.opt("order") ?: order?.opt("entries") ?: return emptyList()
        return when (raw) {
            is JSONArray -> (0 until raw.length()).mapNotNull { index ->
                when (val value = raw.opt(index)) {
                    is JSONObject -> copyJson(value).also { entry ->
                        promptId(entry).takeIf { it.isNotBlank() }?.let { entry.put("identifier", promptId(entry)) }
                    }
                    is String -> JSONObject().put("identifier", value).put("enabled", true)
                    else -> null
                }
            }
            is JSONObject -> raw.keys().asSequence().map { key ->
                when (val value = raw.opt(key)) {
                    is JSONObject -> copyJson(value).also { entry ->
                        val explicit = entry.optString("identifier").ifBlank { entry.optString("id") }
                        // An explicit identifier or id inside the entry wins over the map key.
                        entry.put("identifier", explicit.ifBlank { key })
                    }
                    else -> JSONObject()
                        .put("identifier", key)
                        .put("enabled", (value as? Boolean) ?: true)
                }
            }.toList()
            else -> emptyList()
        }
    }

    /**
     * Produces the final prompt in fixed phases: seed macro variables, scan world books, emit
     * preset-ordered instructions, add card fields that were not yet placed, add card extras and
     * depth entries, then interleave the instructions with the chat. The order matters because
     * `setvar` side effects and deduplication depend on which text is expanded first.
     */
    fun build(card: JSONObject, chat: List<JSONObject>, preset: JSONObject?, books: List<JSONObject>, settings: JSONObject): Result {
        val cardData = data(card)
        val user = settings.optString("userName", "User")
        // An insertion-ordered set, so each distinct warning appears once, in the order first
        // raised.
        val warnings = linkedSetOf<String>()
        // The macro context shares this warning set, so unsupported macros show up in
        // `Result.warnings`.
        val macro = MacroContext(cardData, chat, user, settings, warnings)

        val promptList = prompts(preset)
        // Prompts are indexed by id and also by name. A later prompt with the same id replaces an
        // earlier one, while a name is added only if that key is still free.
        val byId = linkedMapOf<String, JSONObject>()
        promptList.forEach { prompt ->
            val id = promptId(prompt)
            if (id.isNotBlank()) byId[id] = prompt
            prompt.optString("name").takeIf { it.isNotBlank() }?.let { byId.putIfAbsent(it, prompt) }
        }

        val presetOrders = orders(preset)
        // The preferred order is the one whose character_id is 100001 (as a number or a string),
        // then one with no character_id, then the first order.
        val selectedOrder = presetOrders.firstOrNull {
            it.optInt("character_id", Int.MIN_VALUE) == 100001 || it.optString("character_id") == "100001"
        } ?: presetOrders.firstOrNull { !it.has("character_id") } ?: presetOrders.firstOrNull()
        val order = orderEntries(selectedOrder)
        // Warns when orders exist but the chosen one yields no entries; the preset prompts' own
        // order and enabled flags are used instead.
        if (presetOrders.isNotEmpty() && order.isEmpty()) {
            warnings.add("预设没有可用的 prompt_order，已按条目默认顺序执行")
        }
        val ordered = if (order.isNotEmpty()) order else promptList.map {
            JSONObject().put("identifier", promptId(it)).put("enabled", it.optBoolean("enabled", true))
        }

        // Only `setvar` macros are run here, before any text is expanded, so a `getvar` in an
        // earlier prompt or in a world-book key can see a value that a later prompt defines.
        ordered.filter { it.optBoolean("enabled", true) }.forEach { item ->
            val rawId = promptId(item)
            val prompt = byId[rawId] ?: byId[normalizeMarker(rawId)]
            prompt?.let { macro.seed(promptContent(it)) }
        }

        fun JSONObject.extensions(): JSONObject = optJSONObject("extensions") ?: JSONObject()
        // Reads the key from the object itself, or else from its `extensions`. Numbers count as
        // true when non-zero, and the listed English and Chinese words map to true or false;
        // anything else returns `fallback`.
        fun JSONObject.flag(key: String, fallback: Boolean): Boolean = when (val raw = if (has(key)) opt(key) else extensions().opt(key)) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            is String -> when (raw.trim().lowercase()) { "1", "true", "yes", "on", "开启", "启用" -> true; "0", "false", "no", "off", "关闭", "禁用" -> false; else -> fallback }
            else -> fallback
        }
        // Same lookup as `flag`, but for integers; a non-numeric string returns `fallback`.
        fun JSONObject.int(key: String, fallback: Int): Int = when (val raw = if (has(key)) opt(key) else extensions().opt(key)) {
            is Number -> raw.toInt()
            is String -> raw.trim().toIntOrNull() ?: fallback
            else -> fallback
        }
        // Decides whether one keyword matches the scan text. It tests both the raw keyword and its
        // macro-expanded form, after removing zero-width characters, and any surviving form that
        // matches is enough.
        fun needleMatches(
            entry: JSONObject,
            caseSensitive: Boolean,
            useRegex: Boolean,
            source: String,
            needle: String
        ): Boolean {
            val expanded = macro.expand(needle).trim()
            val visible = listOf(needle.trim(), expanded)
                .map { it.replace(Regex("[\\u200B-\\u200D\\uFEFF]"), "").trim() }
                .filter { it.isNotBlank() }
                .distinct()
            // A keyword that is blank after cleanup never matches.
            if (visible.isEmpty()) return false
            return visible.any { phrase ->
                if (useRegex) {
                    // Keys written as /pattern/flags carry their own regex flags.
                    val slash = phrase.lastIndexOf('/')
                    // Example: "/dra(gon|ke)/i" gives the pattern "dra(gon|ke)" with flags "i"; a
                    // phrase without a leading slash is used whole, with no flags.
                    val pattern = if (phrase.startsWith("/") && slash > 0) phrase.substring(1, slash) else phrase
                    val rawFlags = if (phrase.startsWith("/") && slash > 0) phrase.substring(slash + 1) else ""
                    val options = buildSet {
                        // Case is ignored unless the entry is case-sensitive, and an `i` flag
                        // forces case-insensitive matching even then.
                        if (!caseSensitive || rawFlags.lowercase().contains("i")) add(RegexOption.IGNORE_CASE)
                        if (rawFlags.lowercase().contains("m")) add(RegexOption.MULTILINE)
                        if (rawFlags.lowercase().contains("s")) add(RegexOption.DOT_MATCHES_ALL)
                    }
                    // An invalid pattern falls back to a plain substring search for the whole
                    // phrase, slashes included.
                    runCatching { Regex(pattern, options).containsMatchIn(source) }
                        .getOrElse { source.contains(phrase, ignoreCase = !caseSensitive) }
                } else if (entry.flag("matchWholeWords", false)) {
                    // A whole word means the phrase is not touched by a letter, digit or
                    // underscore in any script. In text without spaces, such as CJK prose, a
                    // phrase surrounded by other letters therefore does not match.
                    val boundary = Regex(
                        "(?<![\\p{L}\\p{N}_])${Regex.escape(phrase)}(?![\\p{L}\\p{N}_])",
                        if (caseSensitive) emptySet() else setOf(RegexOption.IGNORE_CASE)
                    )
                    boundary.containsMatchIn(source)
                } else source.contains(phrase, ignoreCase = !caseSensitive)
            }
        }

        // `activeWorld` and `activeGroups` persist across recursion passes, so an entry or a group
        // activates at most once per build.
        val activeWorld = linkedSetOf<String>()
        val activeGroups = linkedSetOf<String>()
        val worldBefore = mutableListOf<ActiveEntry>()
        val worldAfter = mutableListOf<ActiveEntry>()
        val worldDepth = mutableListOf<ActiveEntry>()
        // Books are deduplicated by their JSON text; a candidate's book index refers to
        // `uniqueBooks`, not to `books`.
        val uniqueBooks = books.distinctBy { it.toString() }
        val candidates = mutableListOf<PromptBuilderCandidate>()
        uniqueBooks.forEachIndexed { bookIndex, book ->
            Formats.entries(book).forEachIndexed { entryIndex, entry ->
                candidates += PromptBuilderCandidate(bookIndex, entryIndex, entry)
            }
        }
        // Higher `insertion_order` (or `order`) is scanned first. The sort is stable, so ties keep
        // book and entry order. Scan order decides which member of a group wins and when `setvar`
        // side effects run.
        val orderedCandidates = candidates.sortedByDescending { candidate ->
            candidate.value.optInt("insertion_order", candidate.value.optInt("order", 0))
        }
        // Content of activated entries is appended here, so later passes can match keywords that
        // appear only in other entries.
        var recursiveText = ""
        // Five passes run when recursion is on in settings or in any book; otherwise one. Entries
        // already active are skipped in later passes.
        repeat(if (settings.optBoolean("worldRecursive", false) || books.any { it.optBoolean("recursive_scanning", false) || it.optBoolean("recursiveScanning", false) }) 5 else 1) { recursion ->
            orderedCandidates.forEach { candidate ->
                val entry = candidate.value
                val entryExt = entry.extensions()
                // The activation id combines the deduplicated book index with uid, then id, then
                // the candidate index.
                val entryId = entry.optString("uid").ifBlank { entry.optString("id").ifBlank { candidate.index.toString() } }
                val activationId = "world:${candidate.book}:$entryId"
                if (activationId in activeWorld) return@forEach
                val disabled = entry.flag("disable", entry.flag("disabled", false))
                if (disabled || !entry.flag("enabled", true)) return@forEach
                // `excludeRecursion` entries can match only on the first pass, which scans chat
                // text alone.
                if (recursion > 0 && entry.flag("excludeRecursion", false)) return@forEach
                // `delayUntilRecursion` entries wait for the second pass; with a single pass they
                // never activate.
                if (recursion == 0 && entry.flag("delayUntilRecursion", false)) return@forEach
                val book = uniqueBooks.getOrNull(candidate.book)
                // Scan depth falls back from book `scan_depth` to book `scanDepth`, then to the
                // `worldScanDepth` setting, then to 20.
                val bookDepth = book?.optInt("scan_depth", book.optInt("scanDepth", settings.optInt("worldScanDepth", 20)))
                    ?: settings.optInt("worldScanDepth", 20)
                // An entry-level depth overrides the book's and is clamped to 1..1000, so
                // `scan_depth: 0` scans the last message.
                val depth = (if (entry.has("scan_depth")) entry.optInt("scan_depth", bookDepth) else entry.int("scanDepth", bookDepth)).coerceIn(1, 1000)
                // System messages are removed before the last `depth` messages are taken, so they
                // neither count toward the depth nor get scanned.
                val scannedMessages = chat.filterNot { it.isSystemMessage() }.takeLast(depth)
                // The text produced by earlier recursion passes is part of every later scan; each
                // piece of it starts with a newline.
                val scanSource = scannedMessages.joinToString("\n", transform = PromptBuilderSourceFunction(this)) + recursiveText
                val caseSensitive = entry.flag("caseSensitive", entry.optBoolean("case_sensitive", false))
                // The regex flag is read from `useRegex` first, then from `use_regex` on the
                // entry, then from `use_regex` in extensions.
                val useRegex = entry.flag("useRegex", entry.optBoolean("use_regex", entryExt.optBoolean("use_regex", false)))
                val primary = entry.stringList("key", "keys", "keywords", "keyword", "primary_keys", "primaryKeys")
                val secondary = entry.stringList("keysecondary", "secondary_keys", "secondaryKeys", "secondary_keywords")
                // Constant or always-active entries match without any keyword.
                var match = entry.flag("constant", false) || entry.flag("always_active", false) ||
                    primary.any { needleMatches(entry, caseSensitive, useRegex, scanSource, it) }
                // Secondary keys apply only to non-constant entries marked selective. Example with
                // 3 secondary keys and 2 hits: logic 0 passes, 1 passes (not all), 2 fails (not
                // none), 3 fails (not all).
                if (!entry.flag("constant", false) && !entry.flag("always_active", false) && entry.flag("selective", false) && secondary.isNotEmpty()) {
                    val secondaryMatches = secondary.count { needleMatches(entry, caseSensitive, useRegex, scanSource, it) }
                    match = match && when (entry.int("selectiveLogic", 0)) {
                        1 -> secondaryMatches < secondary.size
                        2 -> secondaryMatches == 0
                        3 -> secondaryMatches == secondary.size
                        else -> secondaryMatches > 0
                    }
                }
                // `Math.random()*100` lies in [0,100), so probability 100 always passes and 0
                // never does. A failed roll leaves the entry inactive, so a later recursion pass
                // rolls for it again.
                if (!match || (entry.flag("useProbability", false) && (Math.random() * 100) >= entry.int("probability", 100))) return@forEach
                val group = entry.optString("group", entryExt.optString("group"))
                // Groups are exclusive: the first member activated, in scan order, blocks every
                // other member for the rest of the build.
                if (group.isNotBlank() && group in activeGroups) return@forEach
                // Content is expanded at activation time, so its `setvar` macros take effect in
                // scan order and can affect the keywords of later entries.
                val content = macro.expand(entry.worldContent()).trim()
                activeWorld += activationId
                if (group.isNotBlank()) activeGroups += group
                // `preventRecursion` keeps this text out of later scans but does not stop the
                // entry itself from activating.
                if (!entry.flag("preventRecursion", false)) recursiveText += "\n$content"
                val entryName = entry.optString("comment").ifBlank { entry.optString("name").ifBlank { "worldbook:$entryId" } }
                // Numeric roles map 1 to user, 2 to assistant and any other number to system;
                // string roles go through `role()`.
                val activeEntry = ActiveEntry(
                    id = activationId,
                    name = entryName,
                    role = entry.opt("role")?.let { raw ->
                        when (raw) {
                            is Number -> when (raw.toInt()) { 1 -> "user"; 2 -> "assistant"; else -> "system" }
                            else -> role(raw.toString())
                        }
                    } ?: entryExt.opt("role")?.let { raw ->
                        when (raw) {
                            is Number -> when (raw.toInt()) { 1 -> "user"; 2 -> "assistant"; else -> "system" }
                            else -> role(raw.toString())
                        }
                    } ?: "system",
                    content = content
                )
                // Position is read from `position`, then `injection_position`, first on the entry
                // and then in its extensions; it defaults to 0 (before).
                val rawPosition = entry.opt("position") ?: entry.opt("injection_position") ?: entryExt.opt("position") ?: entryExt.opt("injection_position") ?: 0
                val position = rawPosition.toString()
                // The position value is matched in lower case: "0" or before-style values go
                // before, "4" or depth-style values go to the depth list, and everything else goes
                // after.
                when (position.lowercase()) {
                    "0", "before", "before_char" -> worldBefore += activeEntry
                    "4", "depth", "at_depth" -> worldDepth += activeEntry
                    else -> {
                        worldAfter += activeEntry
                        // Only the listed after-style values skip the warning; any other position,
                        // such as "2", is placed after and produces a warning.
                        if (position !in setOf("1", "after_char", "after")) {
                            warnings.add("世界书位置 $position 当前按角色后插入")
                        }
                    }
                }
                // Timing fields and vectorized entries only produce warnings; the entry stays
                // active.
                if (listOf("sticky", "cooldown", "delay").any { entry.int(it, 0) > 0 }) warnings.add("世界书计时效果尚未执行，字段已保留")
                if (entry.flag("vectorized", false)) warnings.add("不执行向量检索")
            }
        }

        val instructions = mutableListOf<JSONObject>()
        val activeEntries = mutableListOf<ActiveEntry>()
        // Keys of the form role + NUL + content, shared by both instruction lists, so identical
        // text with the same role is emitted once across the whole prompt.
        val activeInstructionKeys = mutableSetOf<String>()
        // Tracks which ids are already reported, so an id appears once in `activeEntries` even
        // when its content is blank or is dropped as a repeat.
        val activeEntryIds = mutableSetOf<String>()
        val worldInstructions = mutableListOf<JSONObject>()

        // Expands the text again and normalises the role. The entry is always reported, but a
        // message is added only for non-blank text that has not appeared before with the same
        // role.
        fun addInstruction(entry: ActiveEntry) {
            val expanded = macro.expand(entry.content).trimEnd()
            val normalizedRole = role(entry.role)
            val visible = entry.copy(role = normalizedRole, content = expanded)
            if (activeEntryIds.add(visible.id)) activeEntries += visible
            if (expanded.isNotBlank() && activeInstructionKeys.add("$normalizedRole\u0000$expanded")) {
                instructions += JSONObject().put("role", normalizedRole).put("content", expanded)
            }
        }

        // Runs the incoming role through `role()` before building the entry, so any alias or
        // missing role becomes user, assistant or system.
        fun addNamedInstruction(id: String, name: String, messageRole: String?, content: String) {
            addInstruction(ActiveEntry(id, name, role(messageRole), content))
        }

        // Same rules as `addInstruction`, but the message goes to `worldInstructions`, which are
        // placed beside the latest user message instead of in the leading instruction block.
        fun addWorldInstruction(entry: ActiveEntry) {
            val expanded = macro.expand(entry.content).trimEnd()
            val normalizedRole = role(entry.role)
            val visible = entry.copy(role = normalizedRole, content = expanded)
            if (activeEntryIds.add(visible.id)) activeEntries += visible
            if (expanded.isNotBlank() && activeInstructionKeys.add("$normalizedRole\u0000$expanded")) {
                worldInstructions += JSONObject().put("role", normalizedRole).put("content", expanded)
            }
        }

        // Each marker is emitted at most once, whether it is reached through the preset order, the
        // fallback pass or the final chatHistory call.
        val emittedMarkers = mutableSetOf<String>()
        // `main` and `systemPrompt` both read the card system prompt and share the same default
        // text when it is blank.
        val markerValues = linkedMapOf(
            "main" to cardData.optString("system_prompt").ifBlank { "Write the next reply as {{char}} in a text roleplay with {{user}}." },
            "systemPrompt" to cardData.optString("system_prompt").ifBlank { "Write the next reply as {{char}} in a text roleplay with {{user}}." },
            "charDescription" to cardData.optString("description"),
            "charPersonality" to cardData.optString("personality"),
            "scenario" to cardData.optString("scenario"),
            "dialogueExamples" to cardData.optString("mes_example"),
            "personaDescription" to settings.optString("persona"),
            "persona" to settings.optString("persona"),
            "postHistoryInstructions" to cardData.optString("post_history_instructions"),
            "groupNudge" to settings.optString("groupNudge"),
            "nsfw" to settings.optString("nsfwPrompt"),
            "jailbreak" to settings.optString("jailbreak")
        )
        // worldInfoBefore adds the before entries. worldInfoAfter adds nothing here, because those
        // entries are added later through `addWorldInstruction`. chatHistory only records a
        // placeholder entry for reporting.
        fun emitMarker(id: String, prompt: JSONObject? = null) {
            val markerId = normalizeMarker(id)
            if (!emittedMarkers.add(markerId)) return
            when (markerId) {
                "worldInfoBefore" -> worldBefore.forEach { addInstruction(it) }
                "worldInfoAfter" -> Unit
                "chatHistory" -> activeEntries += ActiveEntry("marker:chatHistory", "chatHistory", "system", "")
                else -> {
                    // A preset prompt's own non-blank content wins unless the prompt is flagged as
                    // a marker; otherwise the card or settings value is used.
                    val content = prompt?.takeIf { !it.optBoolean("marker") }?.let(::promptContent)?.takeIf { it.isNotBlank() }
                        ?: markerValues[markerId].orEmpty()
                    addNamedInstruction(
                        "marker:$markerId",
                        prompt?.optString("name").orEmpty().ifBlank { markerId },
                        prompt?.optString("role", "system"),
                        content
                    )
                }
            }
        }

        // With preset prompts, output follows the chosen order: known markers, then prompts found
        // by id or alias, and a warning for each id that resolves to nothing.
        if (promptList.isNotEmpty()) {
            ordered.forEach { item ->
                val rawId = promptId(item)
                val markerId = normalizeMarker(rawId)
                val prompt = byId[rawId] ?: byId[markerId]
                if (item.optBoolean("enabled", true)) {
                    if (markerId in markerValues || markerId in setOf("chatHistory", "worldInfoBefore", "worldInfoAfter")) {
                        emitMarker(markerId, prompt)
                    } else if (prompt != null) {
                        // A non-zero `injection_position` only raises a warning; the prompt is
                        // still added at its place in the order.
                        if (prompt.optInt("injection_position", 0) != 0) {
                            warnings.add("预设深度注入已移到最新用户消息之前：${prompt.optString("name", rawId)}")
                        }
                        addNamedInstruction(
                            "preset:$rawId",
                            prompt.optString("name").ifBlank { rawId },
                            prompt.optString("role", "system"),
                            promptContent(prompt)
                        )
                    } else warnings.add("预设引用了不存在的条目：$rawId")
                }
            }
        } else {
            // Without a prompt list, a preset `messages` array is used as-is, one instruction per
            // object; otherwise the preset `system_prompt` or the default main text is used.
            val directMessages = preset?.optJSONArray("messages")
            if (directMessages != null) {
                for (index in 0 until directMessages.length()) {
                    val item = directMessages.optJSONObject(index) ?: continue
                    addNamedInstruction(
                        "direct:$index",
                        "direct#${index + 1}",
                        item.optString("role", "system"),
                        text(item.opt("content"))
                    )
                }
            } else {
                val main = preset?.optString("system_prompt")?.takeIf { it.isNotBlank() }
                    ?: markerValues["main"].orEmpty()
                addNamedInstruction("preset:main", "main", "system", main)
            }
        }

        // Card fields that the preset did not place are added here, in this fixed order, skipping
        // empty ones. Example: if a preset order omits scenario but the card has one, it follows
        // the preset instructions. Without a prompt list, main is always reached here, and an
        // identical system text is dropped by the shared instruction keys.
        listOf("main", "worldInfoBefore", "charDescription", "charPersonality", "scenario", "worldInfoAfter", "dialogueExamples", "personaDescription", "postHistoryInstructions").forEach { id ->
            val hasContent = when (id) {
                "worldInfoBefore" -> worldBefore.isNotEmpty()
                "worldInfoAfter" -> worldAfter.isNotEmpty()
                "main" -> cardData.optString("system_prompt").isNotBlank() || promptList.isEmpty()
                else -> markerValues[id].orEmpty().isNotBlank()
            }
            if (hasContent && id !in emittedMarkers) emitMarker(id)
        }

        val cardExtensions = cardData.extensions()
        // Card user entries become instructions. Plain strings use the user role, while objects
        // can be disabled and carry a numeric or string role.
        cardExtensions.optJSONArray("user_entries")?.let { entries ->
            for (index in 0 until entries.length()) {
                when (val raw = entries.opt(index)) {
                    is String -> addNamedInstruction(
                        "card-user:$index", "{/user} #${index + 1}", "user", raw
                    )
                    is JSONObject -> {
                        val disabled = raw.optBoolean("disable", raw.optBoolean("disabled", false))
                        if (disabled || !raw.optBoolean("enabled", true)) continue
                        val entryRole = when (val rawRole = raw.opt("role")) {
                            is Number -> when (rawRole.toInt()) {
                                1 -> "user"; 2 -> "assistant"; else -> "system"
                            }
                            else -> rawRole?.toString().orEmpty().ifBlank { "user" }
                        }
                        // Object entries prefer their own id, so the `card-user:` id stays stable
                        // if the list is reordered.
                        val id = raw.optString("id").ifBlank { index.toString() }
                        addNamedInstruction(
                            "card-user:$id",
                            raw.optString("name").ifBlank { "{/user} #${index + 1}" },
                            entryRole,
                            text(raw.opt("content"))
                        )
                    }
                }
            }
        }
        // The card depth prompt uses `prompt` or `content` and lands after the user entries in the
        // instruction block.
        cardExtensions.optJSONObject("depth_prompt")?.let { depth ->
            val rawContent = depth.optString("prompt").ifBlank { depth.optString("content") }
            if (rawContent.isNotBlank()) addNamedInstruction(
                "card:depth-prompt",
                depth.optString("name", "Character depth prompt"),
                depth.optString("role", "system"),
                rawContent
            )
        }

        // Depth world entries close the instruction block, followed by the chatHistory placeholder
        // (if the preset did not place it) and then the after entries, which go into
        // `worldInstructions`.
        worldDepth.forEach { addInstruction(it) }
        emitMarker("chatHistory")
        worldAfter.forEach { addWorldInstruction(it) }

        // When squashing is on, consecutive system instructions are merged with a newline, so
        // [system A, system B, user C] becomes [system "A\nB", user C].
        val preparedInstructions = if (preset?.optBoolean("squash_system_messages") == true) {
            val squashed = mutableListOf<JSONObject>()
            instructions.forEach { current ->
                val last = squashed.lastOrNull()
                if (current.optString("role") == "system" && last?.optString("role") == "system") {
                    last.put("content", last.optString("content") + "\n" + current.optString("content"))
                } else squashed += copyJson(current)
            }
            squashed
        } else instructions

        // Chat messages are rebuilt with only user and assistant roles; macros are expanded and
        // messages that end up blank are dropped.
        val chatMessages = chat.filterNot { it.isSystemMessage() }
            .map { message ->
                JSONObject()
                    .put("role", if (message.isUserMessage()) "user" else "assistant")
                    .put("content", macro.expand(messageText(message)).trimEnd())
            }
            .filter { it.optString("content").isNotBlank() }
        val lastUserIndex = chatMessages.indexOfLast { it.optString("role") == "user" }
        // The threshold defaults to 1,000,000 characters and is never below 1.
        val refreshThreshold = settings.optLong("promptRefreshChars", 1_000_000L).coerceAtLeast(1L)
        // A refresh needs both a total chat length above the threshold and at least one user
        // message to anchor on.
        val shouldRefresh = chatMessages.sumOf { it.optString("content").length.toLong() } > refreshThreshold && lastUserIndex >= 0
        val messages = JSONArray()
        appendInstructions(messages, preparedInstructions)
        if (shouldRefresh) {
            // Long chats repeat the full instruction block right before the latest user turn.
            appendInstructions(messages, chatMessages.take(lastUserIndex))
            // Example: with the latest user message at index 6, the layout is instructions, chat
            // 0–5, instructions again, world entries, then chat 6 onward.
            appendInstructions(messages, preparedInstructions)
            appendInstructions(messages, worldInstructions)
            appendInstructions(messages, chatMessages.drop(lastUserIndex))
            warnings.add("对话超过 $refreshThreshold 字，已在最新用户消息前再次注入完整上下文")
        } else {
            // Example: with 4 chat messages and the latest user message at index 2, the layout is
            // instructions, chat 0, chat 1, world entries, chat 2, chat 3. With no user message,
            // world entries go after the whole chat.
            val insertAt = if (lastUserIndex >= 0) lastUserIndex else chatMessages.size
            appendInstructions(messages, chatMessages.take(insertAt))
            appendInstructions(messages, worldInstructions)
            appendInstructions(messages, chatMessages.drop(insertAt))
        }
        // A non-blank prefill is expanded and appended as the final assistant message, after every
        // other message.
        preset?.optString("assistant_prefill")?.takeIf { it.isNotBlank() }?.let {
            messages.put(JSONObject().put("role", "assistant").put("content", macro.expand(it)))
        }
        return Result(
            messages = messages,
            warnings = warnings.toList(),
            activeEntries = activeEntries.map { it.name }.distinct(),
            activeDetails = activeEntries.distinctBy { it.id }
        )
    }

    private fun appendInstructions(target: JSONArray, instructions: List<JSONObject>) {
        instructions.forEach { target.put(copyJson(it)) }
    }

    /**
     * Matches aliases case-insensitively and returns canonical marker ids. Any other id is
     * returned unchanged, in its original case, so "Main" is not treated as the main marker.
     */
    private fun normalizeMarker(rawId: String): String {
        return when (rawId.lowercase()) {
            "chardescription", "char_description" -> "charDescription"
            "charpersonality", "char_personality" -> "charPersonality"
            "dialogueexamples", "dialogue_examples", "mesexamples" -> "dialogueExamples"
            "personadescription", "persona_description" -> "personaDescription"
            "chathistory", "chat_history", "history" -> "chatHistory"
            "systemprompt", "system_prompt" -> "systemPrompt"
            "worldinfobefore", "world_info_before" -> "worldInfoBefore"
            "worldinfoafter", "world_info_after" -> "worldInfoAfter"
            "posthistoryinstructions", "post_history_instructions" -> "postHistoryInstructions"
            else -> rawId
        }
    }

    /**
     * SHA-256 of role, NUL and content, as lowercase hex. The name is not hashed, so renaming an
     * entry does not count as a change.
     */
    private fun fingerprint(entry: ActiveEntry): String {
        val bytes = MessageDigest.getInstance("SHA-256")
            .digest((entry.role + "\u0000" + entry.content).toByteArray(Charsets.UTF_8))
        return bytes.joinToString("") { "%02x".format(it) }
    }

    /**
     * Records a fingerprint for every active entry. When entries changed or are no longer active
     * compared with [previous], update notices are inserted before the last user message.
     */
    fun applyEntryChanges(result: Result, previous: JSONObject?): StateResult {
        // The new state maps each active id to its name, role and fingerprint; it is returned
        // whether or not notices are added.
        val current = JSONObject()
        val currentById = result.activeDetails.associateBy { it.id }
        currentById.forEach { (id, entry) ->
            current.put(id, JSONObject()
                .put("name", entry.name)
                .put("role", entry.role)
                .put("fingerprint", fingerprint(entry)))
        }
        // With no earlier state, the messages are returned unchanged, so the first turn carries no
        // notices.
        if (previous == null || previous.length() == 0) return StateResult(result, current)

        // An id missing from the earlier state has no fingerprint to compare, so a newly active
        // entry counts as changed.
        val changed = currentById.values.filter { entry ->
            previous.optJSONObject(entry.id)?.optString("fingerprint") != fingerprint(entry)
        }
        // Removed entries are reported by their stored name, or by id when the name is blank.
        val removed = previous.keys().asSequence()
            .filter { it !in currentById }
            .map { id -> previous.optJSONObject(id)?.optString("name").orEmpty().ifBlank { id } }
            .toList()
        if (changed.isEmpty() && removed.isEmpty()) return StateResult(result, current)

        // Each changed entry gets one notice in that entry's own role; all removals share a single
        // system notice.
        val updateNotices = changed.map { entry ->
            JSONObject()
                .put("role", entry.role)
                .put(
                    "content",
                    "[Prompt update: ${entry.name} is now active or has changed. The complete current entry appears once in the instruction block above.]"
                )
        }.toMutableList()
        if (removed.isNotEmpty()) {
            updateNotices += JSONObject()
                .put("role", "system")
                .put("content", "[Prompt update: no longer active: ${removed.joinToString(", ")}]")
        }

        val base = (0 until result.messages.length()).mapNotNull { index ->
            result.messages.optJSONObject(index)?.let(::copyJson)
        }
        // Notices go just before the final user message, or at the end when there is none.
        val finalUserIndex = base.indexOfLast { it.optString("role") == "user" }
        val insertAt = if (finalUserIndex >= 0) finalUserIndex else base.size
        val revised = JSONArray()
        base.take(insertAt).forEach { revised.put(it) }
        updateNotices.forEach { revised.put(it) }
        base.drop(insertAt).forEach { revised.put(it) }
        return StateResult(result.copy(messages = revised), current)
    }

    /**
     * Builds a streaming request body. The model must be non-blank, or `require` throws with the
     * given message.
     */
    fun request(model: String, messages: JSONArray, sampling: JSONObject): JSONObject {
        require(model.isNotBlank()) { "请先填写模型" }
        val clean = JSONArray()
        for (index in 0 until messages.length()) {
            // Non-object items and messages whose content flattens to blank are skipped; roles are
            // normalised through `role()`.
            val item = messages.optJSONObject(index) ?: continue
            val content = text(item.opt("content"))
            if (content.isNotBlank()) clean.put(JSONObject().put("role", role(item.optString("role"))).put("content", content))
        }
        return JSONObject().put("model", model).put("messages", clean).put("stream", true).apply {
            // Only the listed sampling keys are copied, and only when they are numbers, strings or
            // arrays, so a Boolean or object value for any of them is ignored.
            listOf("temperature", "top_p", "top_k", "presence_penalty", "frequency_penalty", "max_tokens", "seed", "min_p", "repetition_penalty", "stop").forEach { key ->
                if (sampling.has(key) && !sampling.isNull(key)) {
                    val value = sampling.opt(key)
                    when (value) {
                        is Number, is String, is JSONArray -> put(key, value)
                        else -> Unit
                    }
                }
            }
            // Usage reporting is requested unless `include_usage` is set to false.
            if (sampling.optBoolean("include_usage", true)) put("stream_options", JSONObject().put("include_usage", true))
        }
    }

    /**
     * Expands `{{...}}` macros for one build. Variables set by `setvar` live only as long as this
     * instance. Its message helpers differ from the outer ones: only "user" or "human" roles count
     * as user, and `content` is read as raw text without flattening.
     */
    private class MacroContext(
        private val card: JSONObject,
        private val chat: List<JSONObject>,
        private val user: String,
        private val settings: JSONObject,
        private val warnings: MutableSet<String>
    ) {
        private val variables = linkedMapOf<String, String>()
        /**
         * The pattern forbids braces inside a match, so nested macros resolve from the inside out.
         * `{{getvar::{{user}}}}` expands `{{user}}` first and the outer macro in the next round.
         */
        private val macro = Regex("\\{\\{([^{}]*)\\}\\}")

        private fun messageText(message: JSONObject): String {
            return when {
                message.has("mes") && !message.isNull("mes") -> message.optString("mes")
                message.has("content") && !message.isNull("content") -> message.opt("content")?.toString().orEmpty()
                else -> ""
            }
        }

        private fun JSONObject.isUserMessage(): Boolean {
            return optBoolean("is_user") || optString("role").equals("user", true) || optString("role").equals("human", true)
        }

        private fun JSONObject.isSystemMessage(): Boolean {
            return optBoolean("is_system") || optString("role").equals("system", true)
        }

        private fun lastUser(): String = chat.lastOrNull { it.isUserMessage() }?.let(::messageText).orEmpty()
        /**
         * The last message that is neither user nor system counts as the character's.
         */
        private fun lastChar(): String = chat.lastOrNull { !it.isUserMessage() && !it.isSystemMessage() }?.let(::messageText).orEmpty()
        private fun lastMessage(): String = chat.lastOrNull { !it.isSystemMessage() }?.let(::messageText).orEmpty()
        private fun characterName(): String = card.optString("nickname").ifBlank { card.optString("name", "Character") }

        /**
         * Picks one option at random. A single option containing commas is split on commas, and
         * surrounding brackets are stripped. Example: "random:a,b,c" yields one of a, b or c; an
         * empty list yields "".
         */
        private fun choose(options: List<String>): String {
            val values = options.flatMap { part ->
                val item = part.trim()
                if (options.size > 1 || "," !in item) listOf(item) else item.split(",")
            }.map { option ->
                option.trim().let { if (it.length >= 2 && it.first() == '[' && it.last() == ']') it.substring(1, it.lastIndex) else it }
            }.filter { it.isNotEmpty() }
            return if (values.isEmpty()) "" else values[Random.nextInt(values.size)]
        }

        /**
         * Parses dice notation such as "2d6+3", which gives 5..15. Count is clamped to 1..100 and
         * sides to 1..10000; text that does not parse returns a number from 1 to 100.
         */
        private fun roll(spec: String): String {
            val match = Regex("(?i)^\\s*(\\d*)d(\\d+)(?:\\s*([+-])\\s*(\\d+))?\\s*$").matchEntire(spec)
                ?: return Random.nextInt(1, 101).toString()
            val count = (match.groupValues[1].ifBlank { "1" }.toIntOrNull() ?: 1).coerceIn(1, 100)
            val sides = (match.groupValues[2].toIntOrNull() ?: 100).coerceIn(1, 10000)
            val modifier = match.groupValues[4].toIntOrNull()?.let { if (match.groupValues[3] == "-") -it else it } ?: 0
            val total = (1..count).sumOf { Random.nextInt(1, sides + 1) } + modifier
            return total.toString()
        }

        /**
         * The prefix checks run first, on the lower-cased expression; bodies starting with `//`
         * are comments and expand to nothing.
         */
        private fun evaluate(body: String): String {
            val expression = body.trim()
            if (expression.isEmpty() || expression.startsWith("//")) return ""
            val key = expression.lowercase()
            when {
                key.startsWith("setvar::") -> {
                    // Only the first `::` after the name separates it from the value, so
                    // `setvar::mood::a::b` stores "a::b". Without a value, the variable is set to
                    // "".
                    val payload = expression.substringAfter("::")
                    val index = payload.indexOf("::")
                    if (index < 0) {
                        variables[payload.trim()] = ""
                    } else {
                        variables[payload.substring(0, index).trim()] = payload.substring(index + 2)
                    }
                    return ""
                }
                key.startsWith("getvar::") -> return variables[expression.substringAfter("::").trim()].orEmpty()
                key.startsWith("get_global_variable::") -> {
                    val name = expression.substringAfter("::").trim()
                    // A variable set in this build shadows the global variable of the same name.
                    return variables[name]
                        ?: settings.optJSONObject("globalVariables")?.optString(name).orEmpty()
                }
                key.startsWith("random::") -> return choose(expression.substring(8).split("::"))
                key.startsWith("random:") -> return choose(expression.substring(7).split("::"))
                key.startsWith("roll::") -> return roll(expression.substring(6))
                key.startsWith("roll:") -> return roll(expression.substringAfter(':').trimStart(':'))
                key == "roll" -> return roll("d100")
            }
            // Names are compared in lower case, so `{{User}}` and `{{user}}` both resolve. The
            // listed feature names deliberately expand to nothing, and any other name warns once
            // and expands to "".
            return when (key) {
                "user" -> user
                "char" -> characterName()
                "character" -> characterName()
                "description", "char description" -> card.optString("description")
                "personality", "char personality" -> card.optString("personality")
                "scenario" -> card.optString("scenario")
                "persona" -> settings.optString("persona")
                "personadescription" -> settings.optString("persona")
                "mesexamples", "dialogueexamples", "dialogue examples" -> card.optString("mes_example")
                "systemprompt", "system prompt" -> card.optString("system_prompt")
                "postHistoryInstructions".lowercase(), "post history instructions" -> card.optString("post_history_instructions")
                "persona name" -> user
                "newline" -> "\n"
                "date" -> LocalDate.now().format(DateTimeFormatter.ISO_DATE)
                "isodate" -> LocalDate.now().format(DateTimeFormatter.ISO_DATE)
                "time" -> LocalTime.now().format(DateTimeFormatter.ISO_TIME)
                "isotime" -> LocalTime.now().format(DateTimeFormatter.ISO_TIME)
                "datetime" -> LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                "isodatetime" -> LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
                "weekday" -> LocalDate.now().dayOfWeek.name.lowercase()
                "model" -> settings.optString("model")
                "last message" -> lastMessage()
                "lastmessage" -> lastMessage()
                "last user message" -> lastUser()
                "lastusermessage" -> lastUser()
                "user last input" -> lastUser()
                "input" -> lastUser()
                "message" -> lastUser()
                "last character message" -> lastChar()
                "lastcharmessage" -> lastChar()
                "char last message" -> lastChar()
                "first message" -> card.optString("first_mes")
                "firstmessage" -> card.optString("first_mes")
                "mes example" -> card.optString("mes_example")
                "chat" -> ""
                "visitors" -> ""
                "money" -> ""
                "idle_duration" -> ""
                "scolor" -> ""
                "super chat" -> ""
                "sc sender" -> ""
                "chat trends" -> ""
                "anchor" -> ""
                else -> {
                    warnings.add("未支持的酒馆宏：$expression")
                    ""
                }
            }
        }

        /**
         * Each round replaces every match in one pass. The loop stops when nothing matches or when
         * every result equals its own macro text. Example: "Hi {{char}}" becomes the card name in
         * round 1, and round 2 finds no matches.
         */
        fun expand(value: String): String {
            var current = value
            // Macros may expand into further macros; stop after a fixed number of rounds.
            repeat(24) {
                val matches = macro.findAll(current).toList()
                if (matches.isEmpty()) return current
                val next = StringBuilder(current.length)
                var last = 0
                var changed = false
                matches.forEach { match ->
                    next.append(current, last, match.range.first)
                    val result = evaluate(match.groupValues[1])
                    // Unknown macros return "", which differs from the match text, so removing
                    // them counts as a change and the next round runs.
                    changed = changed || result != match.value
                    next.append(result)
                    last = match.range.last + 1
                }
                next.append(current, last, current.length)
                current = next.toString()
                if (!changed) return current
            }
            // After 24 rounds, leftover macros stay in the text and raise a warning.
            if (macro.containsMatchIn(current)) warnings.add("预设宏展开达到安全上限")
            return current
        }

        /**
         * Runs only the `setvar` macros in the text and returns nothing. The text is not
         * rewritten, and other macros raise no warnings here.
         */
        fun seed(value: String) {
            macro.findAll(value).forEach { match ->
                if (match.groupValues[1].trim().startsWith("setvar::", true)) {
                    evaluate(match.groupValues[1])
                }
            }
        }
    }
}
