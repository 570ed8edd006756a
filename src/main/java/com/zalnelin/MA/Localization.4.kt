package com.zalnelin.MA

/**
 * UI 多语种：界面文案以**中文源串**为键查表。
 *
 * 解析顺序：内置短文案表 → 补充文案表 → 动态翻译（[dynamic]）→ 英文回退文案。
 * 语言为 "zh" 时直接返回中文源串，未知语言返回英文文案。
 */
object Localization {
    // ja/ru/ko 为对应译文。
    private data class Copy(val ja: String, val ru: String, val ko: String)

    /**
     * Every table lookup uses the exact zh text as its key, so rewording a Chinese string loses
     * its ja, ru and ko entries.
     */
    fun text(language: String, zh: String, en: String): String =
        when (language) {
            "zh" -> zh
            "ja" -> copy[zh]?.ja ?: extraCopy[zh]?.ja ?: dynamic("ja", zh) ?: en
            "ru" -> copy[zh]?.ru ?: extraCopy[zh]?.ru ?: dynamic("ru", zh) ?: en
            "ko" -> copy[zh]?.ko ?: extraCopy[zh]?.ko ?: dynamic("ko", zh) ?: en
            else -> en
        }

}
