package com.zalnelin.MA

import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.math.BigDecimal
import kotlin.sequences.asSequence

/** 数组中的对象元素，跳过非对象项。 */
fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Unlike objects(), no item is skipped, so indexes line up with the source array.
 */
fun JSONArray.strings(): List<String> = (0 until length()).map { optString(it) }

/**
 * This is a deep copy by serializing and reparsing. Later edits to the copy do not reach the
 * source.
 */
fun JSONObject.copyJson() = JSONObject(toString())

/** 角色卡数据体的读取兼容V2封装，仍可读取旧 v1 平卡里的同名字段。 */
fun JSONObject.data(): JSONObject = optJSONObject("data") ?: this

/** 读取输入流最多 [limit] 字节，超出部分不进入内存。 */
fun InputStream.readLimited(limit: Int): ByteArray {
    val out = ByteArrayOutputStream()
    val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
    // The result never exceeds limit. A result of exactly limit bytes cannot be told apart from a
    // longer, truncated stream.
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
    // Comparing through BigDecimal makes 1 and 1.0 equal, even across Integer and Double.
    a is Number && b is Number -> BigDecimal(a.toString()).compareTo(BigDecimal(b.toString())) == 0
    else -> a == b
}
