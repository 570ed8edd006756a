package com.zalnelin.MA

import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import kotlin.text.Regex

object Localization {
    /**
     * Insertion order is kept, in the order listed. "zh" maps to the script-qualified tag
     * "zh-Hans", and the other codes map to themselves.
     */
    private val languageTags = linkedMapOf(
        "zh" to "zh-Hans",
        "en" to "en",
        "ja" to "ja",
        "ko" to "ko",
        "ru" to "ru",
    )

    private fun systemLanguageCode(): String {
        // An empty per-app locale list yields an empty tag, which defers to the first system
        // locale below. Both tags are lowercased so the prefix checks below can use lowercase
        // literals.
        val appLocaleTag = AppCompatDelegate.getApplicationLocales().toLanguageTags().lowercase()
        val systemLocaleTag = Resources.getSystem().configuration.locales[0].toLanguageTag().lowercase()
        val tag = appLocaleTag.ifBlank { systemLocaleTag }
        // Any tag not matched here, including unsupported languages, resolves to "zh".
        return when {
            tag.startsWith("zh-hant") ||
                tag.startsWith("zh-tw") ||
                tag.startsWith("zh-hk") ||
                tag.startsWith("zh-mo") -> "zh"
            tag.startsWith("zh") -> "zh"
            tag.startsWith("en") -> "en"
            tag.startsWith("ja") -> "ja"
            tag.startsWith("ko") -> "ko"
            tag.startsWith("ru") -> "ru"
            else -> "zh"
        }
    }

    /**
     * Translates Chinese text that was built at run time by matching its fixed shape. Branches are
     * tried in order and the first match wins. Returns null for any language other than ja, ko or
     * ru, when no branch matches, and when a branch's regex rejects the text.
     */
    private fun dynamic(language: String, zh: String): String? {
        // The literal has two spaces on each side of the middle dot and must match exactly. The
        // count is the text before the first space, so "3 位角色  ·  开始一段新的对话" gives "3".
        if (Regex("^\\d+ 位角色  ·  开始一段新的对话$").matches(zh)) {
            val count = zh.substringBefore(' ').trim()
            return when (language) {
                "ja" -> "${count}人のキャラクター · 新しい会話を始める"
                "ko" -> "${count}명의 캐릭터 · 새 대화 시작"
                "ru" -> "$count персонажей · Начать новый диалог"
                else -> null
            }
        }

        // Cleanup summaries share this pattern and are handled further down.
        if (zh.contains(" 个文件 · ") && zh.endsWith(" KB") && !zh.startsWith("清理 ")) {
            // The size group is ".+", so decimal sizes pass through as written. "12 个文件 · 3.5 KB"
            // gives count "12" and kb "3.5". If the regex misses, both values fall back to empty
            // strings and a partial translation is still returned.
            val match = Regex("^(\\d+) 个文件 · (.+) KB$").find(zh)
            val count = match?.groupValues?.getOrNull(1).orEmpty()
            val kb = match?.groupValues?.getOrNull(2).orEmpty()
            return when (language) {
                "ja" -> "${count}ファイル · $kb KB"
                "ko" -> "${count}개 파일 · $kb KB"
                "ru" -> "$count файлов · $kb КБ"
                else -> null
            }
        }

        if (zh.contains("直接切换启用条目")) {
            // Everything before the first " · " is kept as the resource name. Without a separator
            // the whole string is kept.
            val resource = zh.substringBefore(" · ")
            return when (language) {
                "ja" -> "$resource · 有効項目を直接切替"
                "ko" -> "$resource · 활성 항목 직접 전환"
                "ru" -> "$resource · переключить активные записи"
                else -> null
            }
        }

        if (zh.startsWith("本地对话  · ") && zh.endsWith(" 条消息")) {
            // The guard above only checks the ends. A middle that is not a plain number fails here
            // and returns null, with no fallback.
            val match = Regex("^本地对话  · (\\d+) 条消息$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "ローカル会話 · ${count}件"
                "ko" -> "로컬 대화 · 메시지 ${count}개"
                "ru" -> "Локальный диалог · сообщений: $count"
                else -> null
            }
        }

        if (zh.startsWith("激活条目 ") && zh.endsWith(" 项")) {
            val match = Regex("^激活条目 (\\d+) 项$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "有効項目 ${count}件"
                "ko" -> "활성 항목 ${count}개"
                "ru" -> "Активных записей: $count"
                else -> null
            }
        }

        if (zh.startsWith("提示 ") && zh.contains(" 条 · ")) {
            // The fourth group is whatever follows the active count, possibly empty. It is
            // appended unchanged, so "提示 4 条 · 1200 字 · 激活 2 项 · 警告 1" keeps " · 警告 1" in Chinese.
            val match = Regex("^提示 (\\d+) 条 · (\\d+) 字 · 激活 (\\d+) 项(.*)$").find(zh) ?: return null
            val promptCount = match.groupValues[1]
            val chars = match.groupValues[2]
            val activeCount = match.groupValues[3]
            val warning = match.groupValues[4]
            return when (language) {
                "ja" -> "プロンプト ${promptCount}件 · ${chars}文字 · 有効 ${activeCount}件$warning"
                "ko" -> "프롬프트 ${promptCount}개 · ${chars}자 · 활성 ${activeCount}개$warning"
                "ru" -> "Подсказок: $promptCount · символов: $chars · активных: $activeCount$warning"
                else -> null
            }
        }

        if (zh.startsWith(" · 警告 ")) {
            val match = Regex("^ · 警告 (\\d+)$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> " · 警告 $count"
                "ko" -> " · 경고 ${count}개"
                "ru" -> " · предупреждений: $count"
                else -> null
            }
        }

        if (zh.startsWith("聊天样式：")) {
            // The split is on the full-width colon "：", not the ASCII ':'. The text after the
            // first one is copied untranslated.
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "チャット表示：$value"
                "ko" -> "채팅 스타일: $value"
                "ru" -> "Стиль чата: $value"
                else -> null
            }
        }
        if (zh.startsWith("切换聊天样式：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "チャット表示を切替：$value"
                "ko" -> "채팅 스타일 전환: $value"
                "ru" -> "Переключить стиль чата: $value"
                else -> null
            }
        }
        if (zh.startsWith("字体：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "フォント：$value"
                "ko" -> "글꼴: $value"
                "ru" -> "Шрифт: $value"
                else -> null
            }
        }
        if (zh.startsWith("背景色 ") || zh.startsWith("主题色 ") || zh.startsWith("字体色 ")) {
            // A limit of 2 keeps any later spaces inside the value, so "背景色 a b" gives the value
            // "a b".
            val parts = zh.split(" ", limit = 2)
            val value = parts.getOrNull(1).orEmpty()
            return when (language) {
                "ja" -> when (parts.firstOrNull()) {
                    "背景色" -> "背景色 $value"
                    "主题色" -> "テーマ色 $value"
                    "字体色" -> "文字色 $value"
                    else -> "文字色 $value"
                }
                "ko" -> when (parts.firstOrNull()) {
                    "背景色" -> "배경색 $value"
                    "主题色" -> "테마 색상 $value"
                    "字体色" -> "글자색 $value"
                    else -> "글자색 $value"
                }
                "ru" -> when (parts.firstOrNull()) {
                    "背景色" -> "Фон $value"
                    "主题色" -> "Акцент $value"
                    "字体色" -> "Текст $value"
                    else -> "Текст $value"
                }
                else -> null
            }
        }
        if (zh.startsWith("注入角色：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入ロール：$value"
                "ko" -> "주입 역할: $value"
                "ru" -> "Роль вставки: $value"
                else -> null
            }
        }
        if (zh.startsWith("注入位置：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入位置：$value"
                "ko" -> "주입 위치: $value"
                "ru" -> "Позиция вставки: $value"
                else -> null
            }
        }
        if (zh.startsWith("注入角色：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入ロール：$value"
                "ko" -> "주입 역할: $value"
                "ru" -> "Роль вставки: $value"
                else -> null
            }
        }
        if (zh.startsWith("注入位置：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入位置：$value"
                "ko" -> "주입 위치: $value"
                "ru" -> "Позиция вставки: $value"
                else -> null
            }
        }
        if (zh.startsWith("从第 ") && zh.endsWith(" 条消息创建")) {
            val match = Regex("^从第 (\\d+) 条消息创建$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "${count}件目のメッセージから作成"
                "ko" -> "${count}번째 메시지에서 생성"
                "ru" -> "Создано из сообщения $count"
                else -> null
            }
        }
        if (zh.startsWith("角色卡前（") || zh.startsWith("角色卡后（")) {
            // Inside these when arguments, `return null` exits dynamic itself, not only the when.
            // Only the label is swapped; the bracketed text after it stays as given.
            val value = zh
                .replace("角色卡前", when (language) {
                    "ja" -> "カード前"
                    "ko" -> "카드 앞"
                    "ru" -> "Перед карточкой"
                    else -> return null
                })
                .replace("角色卡后", when (language) {
                    "ja" -> "カード後"
                    "ko" -> "카드 뒤"
                    "ru" -> "После карточки"
                    else -> return null
                })
            return value
        }
        if (zh.startsWith("聊天中注入（") || zh.startsWith("深度注入（")) {
            val value = zh
                .replace("聊天中注入", when (language) {
                    "ja" -> "チャット内に注入"
                    "ko" -> "채팅에 주입"
                    "ru" -> "Вставка в чат"
                    else -> return null
                })
                .replace("深度注入", when (language) {
                    "ja" -> "深度注入"
                    "ko" -> "심층 주입"
                    "ru" -> "Глубокая вставка"
                    else -> return null
                })
            return value
        }
        if (zh.startsWith("记录大小：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "記録サイズ：$value"
                "ko" -> "기록 크기: $value"
                "ru" -> "Размер записи: $value"
                else -> null
            }
        }
        if (zh.startsWith("最后用户消息：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "最後のユーザーメッセージ：$value"
                "ko" -> "마지막 사용자 메시지: $value"
                "ru" -> "Последнее сообщение пользователя: $value"
                else -> null
            }
        }
        if (zh.startsWith("版本 ")) {
            // Only the first "版本 " is stripped; the remaining text is kept as is.
            val value = zh.substringAfter("版本 ")
            return when (language) {
                "ja" -> "バージョン $value"
                "ko" -> "버전 $value"
                "ru" -> "Версия $value"
                else -> null
            }
        }
        if (zh.startsWith("已导入 ") && zh.contains(" 张角色卡，跳过 ")) {
            // Both counts must be digits. Any other wording between "跳过 " and the end makes this
            // branch return null.
            val match = Regex("^已导入 (\\d+) 张角色卡，跳过 (\\d+) 个文件$").find(zh) ?: return null
            val imported = match.groupValues[1]
            val skipped = match.groupValues[2]
            return when (language) {
                "ja" -> "キャラクターカード${imported}枚を読み込み、${skipped}ファイルをスキップ"
                "ko" -> "캐릭터 카드 ${imported}개를 가져왔고 ${skipped}개 파일을 건너뜀"
                "ru" -> "Импортировано карточек: $imported, пропущено файлов: $skipped"
                else -> null
            }
        }
        if (zh.startsWith("已导出 ") && zh.endsWith(" 个角色")) {
            val match = Regex("^已导出 (\\d+) 个角色$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "${count}人のキャラクターを書き出しました"
                "ko" -> "캐릭터 ${count}개를 내보냈습니다"
                "ru" -> "Экспортировано персонажей: $count"
                else -> null
            }
        }
        if (zh.startsWith("清理 ") && zh.contains(" 个文件 · ")) {
            // This branch is reached only because the generic file-count check excludes the "清理 "
            // prefix. The kb group accepts any text before " KB".
            val match = Regex("^清理 (\\d+) 个文件 · (.+) KB$").find(zh) ?: return null
            val count = match.groupValues[1]
            val kb = match.groupValues[2]
            return when (language) {
                "ja" -> "${count}ファイルを削除 · $kb KB"
                "ko" -> "${count}개 파일 정리 · $kb KB"
                "ru" -> "Очищено файлов: $count · $kb КБ"
                else -> null
            }
        }
        if (zh.startsWith("导入 ") && zh.endsWith(" 个文件")) {
            val match = Regex("^导入 (\\d+) 个文件$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "${count}ファイルを読み込み"
                "ko" -> "${count}개 파일 가져옴"
                "ru" -> "Импортировано файлов: $count"
                else -> null
            }
        }
        if (zh.startsWith("已恢复 ") && zh.contains(" 条未写入聊天快照的事件")) {
            val match = Regex("^已恢复 (\\d+) 条未写入聊天快照的事件$").find(zh) ?: return null
            val count = match.groupValues[1]
            return when (language) {
                "ja" -> "未書き込みチャットスナップショットのイベント${count}件を復元"
                "ko" -> "채팅 스냅샷에 기록되지 않은 이벤트 ${count}개 복원"
                "ru" -> "Восстановлено событий без записи в снимок чата: $count"
                else -> null
            }
        }
        if (zh.startsWith("已复制预设：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "プリセットを複製：$value"
                "ko" -> "프리셋 복제: $value"
                "ru" -> "Пресет скопирован: $value"
                else -> null
            }
        }
        if (zh.startsWith("用户消息图标：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "ユーザーメッセージアイコン：$value"
                "ko" -> "사용자 메시지 아이콘: $value"
                "ru" -> "Значок сообщения пользователя: $value"
                else -> null
            }
        }
        if (zh.startsWith("助手消息图标：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "アシスタントメッセージアイコン：$value"
                "ko" -> "어시스턴트 메시지 아이콘: $value"
                "ru" -> "Значок сообщения ассистента: $value"
                else -> null
            }
        }
        if (zh.startsWith("已保存 · ")) {
            // Splits after the first "· ", which is the one right after the fixed prefix, so later
            // separators stay in the value.
            val value = zh.substringAfter("· ")
            return when (language) {
                "ja" -> "保存済み · $value"
                "ko" -> "저장됨 · $value"
                "ru" -> "Сохранено · $value"
                else -> null
            }
        }
        if (zh.startsWith("部分输出已保留 · ")) {
            val value = zh.substringAfter("· ")
            return when (language) {
                "ja" -> "出力の一部を保持 · $value"
                "ko" -> "출력 일부 보존 · $value"
                "ru" -> "Часть вывода сохранена · $value"
                else -> null
            }
        }
        if (zh.startsWith("角色：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "役割：$value"
                "ko" -> "역할: $value"
                "ru" -> "Роль: $value"
                else -> null
            }
        }
        if (zh.startsWith("注入角色：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入ロール：$value"
                "ko" -> "주입 역할: $value"
                "ru" -> "Роль вставки: $value"
                else -> null
            }
        }
        if (zh.startsWith("注入位置：")) {
            val value = zh.substringAfter("：")
            return when (language) {
                "ja" -> "注入位置：$value"
                "ko" -> "주입 위치: $value"
                "ru" -> "Позиция вставки: $value"
                else -> null
            }
        }
        zh.startsWith("\$count 位角色")
        return null
    }
}
