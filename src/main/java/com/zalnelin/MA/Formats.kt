/*
 * Converts between stored forms and JSON: character cards as plain JSON or as PNG text chunks,
 * chats as JSONL, plus world-book entries and model reasoning. card and writePng both walk the PNG
 * through chunks, which verifies each chunk's length and CRC. textChunk extracts chara/ccv3
 * payloads; writePng drops those and inserts one fresh tEXt payload before IEND. The message
 * helpers mutate the passed object in place. normalizeCompletedMessage moves tagged reasoning from
 * mes into extra. The swipe functions keep mes, extra, swipes and swipe_info aligned through
 * snapshotSwipe.
 */
package com.zalnelin.MA

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.time.Instant
import java.util.Base64
import java.util.zip.CRC32
import java.util.zip.InflaterInputStream
import kotlin.sequences.asSequence

/** 数组中的对象元素，跳过非对象项。 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Each array slot yields one string, so indexes line up with the array.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * Deep copy through a serialize-and-parse round trip; later edits to either side do not affect the
 * other.
 */
fun JSONObject.copyJson() = JSONObject(toString())

/** 角色卡数据体的读取兼容V2封装，仍可读取旧 v1 平卡里的同名字段。 */
fun JSONObject.data(): JSONObject = optJSONObject("data") ?: this

/**
 * The extensions above compile to static methods with the same JVM signatures, so these plain
 * aliases need distinct JvmNames. They also allow references such as ::copyJson.
 */
@JvmName("objectsOf") fun objects(array: JSONArray) = array.objects()
@JvmName("copyJsonOf") fun copyJson(value: JSONObject) = value.copyJson()
@JvmName("dataOf") fun data(raw: JSONObject) = raw.data()

/** 读取输入流最多 [limit] 字节，超出部分不进入内存。 */
fun InputStream.readLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    // The result never exceeds limit, so a caller can pass limit + 1 and treat a full buffer as
    // overflow, as inflate does.
    while (out.size() < limit) {
        val count = read(buffer, 0, minOf(buffer.size, limit - out.size()))
        if (count < 0) break
        out.write(buffer, 0, count)
    }
    return out.toByteArray()
}

/** JSON 内容相等（不依赖 JSONObject 的引用相等）：数字按数值比较，数组按序比较，对象按键比较，忽略键顺序。 */
fun jsonEqual(a: Any?, b: Any?): Boolean = when {
    a is JSONObject && b is JSONObject ->
        a.length() == b.length() && a.keys().asSequence().all { b.has(it) && jsonEqual(a.opt(it), b.opt(it)) }
    a is JSONArray && b is JSONArray -> a.length() == b.length() && (0 until a.length()).all { jsonEqual(a.opt(it), b.opt(it)) }
    // Numbers compare by decimal value, so 1, 1L and 1.0 are equal, while mixed types such as 1
    // and "1" fall to plain equality and differ.
    a is Number && b is Number -> BigDecimal(a.toString()).compareTo(BigDecimal(b.toString())) == 0
    else -> a == b
}

internal object Formats {
    private val pngSignature = byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), '\r'.code.toByte(), '\n'.code.toByte(), 0x1a, '\n'.code.toByte())

    /**
     * Only the first eight bytes are compared, against the fixed PNG signature; anything shorter
     * is not PNG.
     */
    fun isPng(bytes: ByteArray): Boolean = bytes.size >= 8 && bytes.copyOfRange(0, 8).contentEquals(pngSignature)

    fun card(bytes: ByteArray): JSONObject {
        // The 32 MB cap applies to the raw input before either the JSON or the PNG path.
        require(bytes.size <= 32 * 1024 * 1024) { "角色卡超过 32 MB" }
        // Non-PNG input is parsed as UTF-8 JSON after a leading byte-order mark is removed.
        if (!isPng(bytes)) return validateCard(JSONObject(bytes.toString(Charsets.UTF_8).removePrefix("\uFEFF")))
        var chara: String? = null
        var ccv3: String? = null
        // If several chunks share a keyword, the last one wins.
        chunks(bytes).forEach { (kind, data) -> textChunk(kind, data)?.let { (k, v) -> if (k == "chara") chara = v; if (k == "ccv3") ccv3 = v } }
        // ccv3 is preferred whenever both keywords are present.
        val payload = ccv3 ?: chara ?: error("PNG 中没有 chara / ccv3 角色数据")
        // The MIME decoder tolerates line breaks inside the base64 text.
        return validateCard(JSONObject(Base64.getMimeDecoder().decode(payload).toString(Charsets.UTF_8)))
    }

    fun validateCard(raw: JSONObject): JSONObject {
        // The name is read from data when present, else from the root, so both V2 and flat v1
        // cards pass.
        require(data(raw).optString("name").isNotBlank()) { "角色卡缺少 name" }
        return raw
    }

    fun newCard(name: String): JSONObject = JSONObject()
        .put("spec", "chara_card_v2")
        .put("spec_version", "2.0")
        .put("data", JSONObject()
            .put("name", name).put("description", "").put("personality", "").put("scenario", "")
            .put("first_mes", "你好，我是 $name。").put("mes_example", "").put("creator_notes", "")
            .put("system_prompt", "").put("post_history_instructions", "").put("alternate_greetings", JSONArray())
            .put("tags", JSONArray()).put("creator", "").put("character_version", "0.0.1").put("extensions", JSONObject()))

    private fun chunks(bytes: ByteArray): List<Pair<String, ByteArray>> {
        // Reading starts after the 8-byte signature.
        val input = DataInputStream(ByteArrayInputStream(bytes, 8, bytes.size - 8))
        val result = mutableListOf<Pair<String, ByteArray>>()
        while (input.available() > 0) {
            val length = input.readInt()
            // Eight bytes are reserved for type and CRC, so with 20 bytes left the length may be
            // at most 12. A corrupt length is rejected before the array is allocated.
            require(length in 0..(input.available() - 8)) { "PNG chunk 长度损坏" }
            val type = ByteArray(4); input.readFully(type)
            val data = ByteArray(length); input.readFully(data)
            // Masking turns the signed int into the unsigned range that CRC32.value uses.
            val expected = input.readInt().toLong() and 0xFFFFFFFFL
            val check = CRC32().apply { update(type); update(data) }
            require(expected == check.value) { "PNG CRC 校验失败" }
            result += type.toString(Charsets.US_ASCII) to data
            // Parsing stops at IEND, and any trailing bytes are ignored.
            if (type.toString(Charsets.US_ASCII) == "IEND") break
        }
        require(result.lastOrNull()?.first == "IEND") { "PNG 不完整" }
        return result
    }

    /**
     * Reading one byte past 32 MiB detects oversized decompressed text instead of truncating it.
     */
    private fun inflate(data: ByteArray): String = InflaterInputStream(ByteArrayInputStream(data)).use { it.readLimited(33_554_433).also { bytes -> require(bytes.size <= 33_554_432) { "PNG 文本过大" } }.toString(Charsets.UTF_8) }

    private fun textChunk(type: String, bytes: ByteArray): Pair<String, String>? {
        if (type !in listOf("tEXt", "zTXt", "iTXt")) return null
        // The keyword ends at the first zero byte; chunks without one are ignored.
        val separator = bytes.indexOf(0)
        if (separator < 0) return null
        val keyword = bytes.copyOfRange(0, separator).toString(Charsets.ISO_8859_1)
        // Only chara and ccv3 produce a result. Other text chunks return null, and writePng copies
        // them through.
        if (keyword !in listOf("chara", "ccv3")) return null
        return when (type) {
            "tEXt" -> keyword to bytes.copyOfRange(separator + 1, bytes.size).toString(Charsets.UTF_8)
            "zTXt" -> {
                // zTXt puts the compression method after the separator; it must be 0, and the data
                // begins two bytes after the separator.
                require(bytes.size > separator + 2 && bytes[separator + 1] == 0.toByte())
                keyword to inflate(bytes.copyOfRange(separator + 2, bytes.size))
            }
            else -> {
                // iTXt puts a compression flag and a method byte after the keyword, then a
                // language tag and a translated keyword, each zero-terminated. The loop skips both
                // strings.
                var cursor = separator + 3
                require(cursor <= bytes.size)
                repeat(2) { while (cursor < bytes.size && bytes[cursor] != 0.toByte()) cursor++; cursor++ }
                require(cursor <= bytes.size)
                val text = bytes.copyOfRange(cursor, bytes.size)
                // A flag of 1 means the text is compressed.
                keyword to if (bytes[separator + 1] == 1.toByte()) inflate(text) else text.toString(Charsets.UTF_8)
            }
        }
    }

    /**
     * The original is re-parsed, so it must be a valid PNG. Every chunk is kept except the
     * chara/ccv3 text chunks.
     */
    fun writePng(original: ByteArray, raw: JSONObject): ByteArray = ByteArrayOutputStream().also { output ->
        val out = DataOutputStream(output)
        out.write(pngSignature)
        chunks(original).forEach { (type, bytes) ->
            if (type == "IEND") {
                // chara_card_v3 cards are stored under ccv3; all others are stored under chara.
                val key = if (raw.optString("spec") == "chara_card_v3") "ccv3" else "chara"
                val payload = "$key\u0000${Base64.getEncoder().encodeToString(raw.toString().toByteArray(Charsets.UTF_8))}".toByteArray(Charsets.UTF_8)
                writePngChunk(out, "tEXt", payload)
            }
            if (textChunk(type, bytes) == null) writePngChunk(out, type, bytes)
        }
    }.toByteArray()

    private fun writePngChunk(out: DataOutputStream, type: String, data: ByteArray) {
        val typeBytes = type.toByteArray(Charsets.US_ASCII)
        out.writeInt(data.size)
        out.write(typeBytes)
        out.write(data)
        // The CRC covers type and data but not length, matching the check in chunks.
        out.writeInt(CRC32().apply { update(typeBytes); update(data) }.value.toInt())
    }

    fun chat(text: String): Chat {
        // Each non-blank line must be one JSON object; a malformed line throws.
        val raw = text.removePrefix("\uFEFF").lineSequence().filter { it.isNotBlank() }.map(::JSONObject).toList()
        require(raw.isNotEmpty()) { "空聊天记录" }
        // The first line is the header unless it has mes. In that case a default header with
        // placeholder names and the current time is used.
        val header = if (raw.first().has("mes")) null else raw.first()
        // Messages are copied, so later edits do not touch the parsed objects.
        val items = (if (header == null) raw else raw.drop(1)).map(::copyJson).toMutableList()
        require(items.all { it.has("mes") }) { "JSONL 消息缺少 mes" }
        return Chat(header ?: header("User", "Character"), items)
    }

    fun header(user: String, character: String): JSONObject = JSONObject()
        .put("user_name", user).put("character_name", character).put("create_date", Instant.now().toString())
        .put("chat_metadata", JSONObject())

    fun message(name: String, user: Boolean, text: String): JSONObject = JSONObject()
        .put("name", name).put("is_user", user).put("is_system", false).put("send_date", Instant.now().toString())
        .put("mes", text).put("extra", JSONObject())

    /**
     * The header comes first, and every line, including the last, ends with a newline.
     */
    fun serialize(chat: Chat): String = (listOf(chat.header.toString()) + chat.messages.map(JSONObject::toString)).joinToString("\n", postfix = "\n")
    fun txt(chat: Chat): String = chat.messages.joinToString("\n\n") { "${it.optString("name")}: ${it.optString("mes")}" }

    fun entries(raw: JSONObject): List<JSONObject> {
        val books = mutableListOf<JSONObject>()
        raw.optJSONObject("data")?.let { data ->
            books += data
            data.optJSONObject("character_book")?.let(books::add)
            data.optJSONObject("worldbook")?.let(books::add)
            data.optJSONObject("world_book")?.let(books::add)
        }
        raw.optJSONObject("character_book")?.let(books::add)
        raw.optJSONObject("worldbook")?.let(books::add)
        raw.optJSONObject("world_book")?.let(books::add)
        books += raw
        // Duplicates are removed by serialized text, so the same book reached by two paths counts
        // once.
        val sources = books.distinctBy { item -> item.toString() }
        // The first non-null container wins. Sources are checked in the order data, data's books,
        // root books, root. Within each source the keys are tried in the order listed.
        val container = sources.asSequence().flatMap { source ->
            sequenceOf("entries", "world_info", "worldInfo", "items").mapNotNull { key -> source.opt(key).takeIf { it != JSONObject.NULL } }
        }.firstOrNull()
        val named = when (container) {
            is JSONArray -> objects(container)
            is JSONObject -> container.keys().asSequence().mapNotNull(container::optJSONObject).toList()
            else -> emptyList()
        }
        if (named.isNotEmpty()) return named
        // No explicit entry container: collect nested objects that look like entries.
        return sources.asSequence().flatMap { source ->
            source.keys().asSequence().mapNotNull { key ->
                val item = source.optJSONObject(key) ?: return@mapNotNull null
                // In this fallback, a nested object counts as an entry if it has any of these
                // fields.
                if (listOf("content", "text", "value", "prompt", "entry", "key", "keys", "keywords", "keyword").any(item::has)) item else null
            }
        }.toList().distinctBy { item -> item.toString() }
    }

    fun reasoning(message: JSONObject): String {
        val extra = message.optJSONObject("extra") ?: return ""
        // An explicit reasoning field wins; otherwise all other non-blank reasoning fields are
        // joined.
        return extra.optString("reasoning").ifBlank {
            listOf("reasoning_content", "thinking", "thought", "thoughts", "analysis", "analysis_content")
                .map(extra::optString)
                .filter(String::isNotBlank)
                .joinToString("\n")
        }
    }

    fun reasoningDelta(delta: JSONObject): String =
        listOf("reasoning_content", "reasoning", "thinking", "thought", "thoughts", "analysis", "analysis_content", "reflection")
            .firstNotNullOfOrNull { key -> delta.optString(key).takeIf { it.isNotBlank() } }.orEmpty()

    data class ReasoningParts(val reasoning: String, val content: String)

    fun splitReasoning(text: String): ReasoningParts {
        val blocks = mutableListOf<String>()
        var content = text
        // The backreference makes the closing tag match the opening one; (?is) means
        // case-insensitive, and dot matches newlines.
        val tagPattern = Regex("""(?is)<(think|thinking|analysis|reasoning|thought|thoughts|cot)\b[^>]*>(.*?)</\1\s*>""")
        tagPattern.findAll(text).forEach { match ->
            match.groupValues.getOrNull(2)?.trim()?.takeIf(String::isNotBlank)?.let(blocks::add)
        }
        // Matched tags are removed even when their body is blank.
        content = tagPattern.replace(content, "")

        val bracketPattern = Regex("""(?is)(?:\[(?:think|thinking|analysis|reasoning|thought|思考|思考过程|分析)\]|【(?:思考|思考过程|分析|推理)】)\s*(.*?)\s*(?:\[/(?:think|thinking|analysis|reasoning|thought|思考|思考过程|分析)\]|【/(?:思考|思考过程|分析|推理)】)""")
        bracketPattern.findAll(content).forEach { match ->
            match.groupValues.getOrNull(1)?.trim()?.takeIf(String::isNotBlank)?.let(blocks::add)
        }
        content = bracketPattern.replace(content, "")

        // Labels are tried only when no tags or brackets matched. "Reasoning: a\nAnswer: b" yields
        // reasoning "a" and content "Answer: b".
        if (blocks.isEmpty()) {
            val labelPattern = Regex("""(?is)(?:^|\n)\s*(?:思考过程|思考|分析|推理|reasoning|analysis|thoughts?)\s*[:：]\s*(.*?)(?=\n\s*(?:正文|回答|答案|final|answer)\s*[:：]|\z)""")
            labelPattern.findAll(content).forEach { match ->
                match.groupValues.getOrNull(1)?.trim()?.takeIf(String::isNotBlank)?.let(blocks::add)
            }
            content = labelPattern.replace(content, "")
        }
        return ReasoningParts(
            reasoning = blocks.joinToString("\n\n").trim(),
            content = content.replace(Regex("\n{3,}"), "\n\n").trim()
        )
    }

    fun normalizeCompletedMessage(message: JSONObject) {
        val extra = message.optJSONObject("extra") ?: JSONObject().also { message.put("extra", it) }
        // A message already parsed, or still streaming, is left untouched.
        if (extra.optBoolean("ma_reasoning_parsed", false) || extra.optString("ma_state") == "streaming") return
        // With reasoning disabled, mes is kept intact but marked as parsed, so this check is not
        // repeated.
        if (!extra.optBoolean("ma_reasoning_enabled", true)) {
            extra.put("ma_reasoning_parsed", true)
            return
        }
        val existing = reasoning(message)
        val parts = splitReasoning(message.optString("mes"))
        // Stored and freshly split reasoning are merged, and exact duplicates are dropped.
        val reasoning = listOf(existing, parts.reasoning)
            .filter(String::isNotBlank)
            .distinct()
            .joinToString("\n\n")
        if (reasoning.isNotBlank()) setReasoning(message, reasoning)
        // mes is rewritten only when the split actually found reasoning.
        if (parts.reasoning.isNotBlank()) message.put("mes", parts.content)
        extra.put("ma_reasoning_parsed", true)
    }

    fun setReasoning(message: JSONObject, value: String) {
        val extra = message.optJSONObject("extra") ?: JSONObject().also { message.put("extra", it) }
        extra.put("reasoning", value)
    }

    fun snapshotSwipe(message: JSONObject) {
        // The first snapshot creates swipes seeded with the current mes.
        val swipes = message.optJSONArray("swipes") ?: JSONArray().put(message.optString("mes")).also { message.put("swipes", it) }
        // An out-of-range swipe_id is clamped: 5 with three swipes becomes 2.
        val index = message.optInt("swipe_id", 0).coerceIn(0, swipes.length().coerceAtLeast(1) - 1)
        // The current mes is written back into its slot, so edits survive a switch.
        swipes.put(index, message.optString("mes"))
        val info = message.optJSONArray("swipe_info") ?: JSONArray().also { message.put("swipe_info", it) }
        // The extra object is copied, so the saved swipe and the live message do not share it.
        info.put(index, JSONObject().put("send_date", message.opt("send_date")).put("extra", message.optJSONObject("extra")?.let(::copyJson) ?: JSONObject()))
    }

    /**
     * The new swipe's index is the old length: two swipes give swipe_id 2 and an empty third slot.
     */
    fun newSwipe(message: JSONObject) { snapshotSwipe(message); val swipes = message.getJSONArray("swipes"); message.put("swipe_id", swipes.length()); swipes.put(""); message.put("mes", ""); message.put("extra", JSONObject()) }

    fun switchSwipe(message: JSONObject, index: Int) {
        snapshotSwipe(message)
        val swipes = message.getJSONArray("swipes")
        // The index is checked after the snapshot, so the current swipe is saved even when the
        // switch fails.
        require(index in 0 until swipes.length())
        message.put("swipe_id", index).put("mes", swipes.getString(index))
        val info = message.optJSONArray("swipe_info")?.optJSONObject(index)
        // A slot without saved info gets an empty extra.
        message.put("extra", info?.optJSONObject("extra")?.let(::copyJson) ?: JSONObject())
    }

    /**
     * The header is kept apart from messages, and serialize writes it as the first line.
     */
    data class Chat(val header: JSONObject, val messages: MutableList<JSONObject>)
}
