/*
 * Builds the bundled content as fresh in-memory JSON: one generation preset and two character
 * cards. preset assembles its prompt list through presetPrompt and derives prompt_order from that
 * list. The card builders start from Formats.newCard and overwrite fields inside its data object.
 * Each call returns a new object, so callers may mutate the result freely. The three file-name
 * constants are not referenced by these builders.
 */
package com.zalnelin.MA

import org.json.JSONArray
import org.json.JSONObject

object BuiltIns {
    /**
     * Fixed file names, one per built-in item.
     */
    const val ALYSE_FILE = "builtin-alyse.json"
    const val FUTURE_FILE = "builtin-future.json"
    const val PRESET_FILE = "builtin-general.json"

    /** 内置通用预设：基线（temperature 0.8）+ 一条主提示 + 九个标记位。 */
    fun preset() = JSONObject().apply {
        // Only the first prompt carries text. The other nine are flagged marker=true with empty
        // content, and their identifiers name card, persona, world-book, example and history
        // sections.
        val prompts = JSONArray().apply {
            // The trailing false is the marker argument, passed by position after role and
            // content. The raw string is trimIndent-ed, so its leading spaces do not reach the
            // prompt.
            put(presetPrompt("main", "General conversation guidance", "system", """
                Use the active character card, world-book entries, persona and conversation history as the authoritative context for this reply.
                Stay consistent with the character's description, personality, scenario and examples. Apply triggered world-book facts without announcing or quoting the prompt structure.
                Respond naturally in the language used by the user unless the character card clearly requires another language. Be useful, calm and concise by default, while allowing the character card to define a different style.
            """.trimIndent(), false))
            put(presetPrompt("worldInfoBefore", "World Info (before)", marker = true))
            put(presetPrompt("personaDescription", "Persona Description", marker = true))
            put(presetPrompt("charDescription", "Character Description", marker = true))
            put(presetPrompt("charPersonality", "Character Personality", marker = true))
            put(presetPrompt("scenario", "Scenario", marker = true))
            put(presetPrompt("worldInfoAfter", "World Info (after)", marker = true))
            put(presetPrompt("dialogueExamples", "Dialogue Examples", marker = true))
            put(presetPrompt("postHistoryInstructions", "Post-history Instructions", marker = true))
            put(presetPrompt("chatHistory", "Chat History", marker = true))
        }
        // The order is generated from prompts rather than written by hand. It therefore always
        // lists every prompt, enabled and in the same sequence: ten prompts give ten order
        // entries. A prompt added above appears here automatically.
        val order = JSONArray()
        repeat(prompts.length()) { order.put(JSONObject()
            .put("identifier", prompts.getJSONObject(it).getString("identifier"))
            .put("enabled", true)) }
        put("name", "MikuruAria General")
        put("version", "1.0")
        // Sampling baseline: temperature 0.8 with top_p 1.0. The prompt and order arrays are
        // attached afterwards.
        put("temperature", .8)
        put("top_p", 1.0)
        put("prompts", prompts)
        // A single prompt_order group holds the whole order; its character_id is written as a
        // fixed value.
        put("prompt_order", JSONArray().put(JSONObject().put("character_id", 100001).put("order", order)))
        put("squash_system_messages", false)
        put("assistant_prefill", "")
    }

    /**
     * Every prompt gets injection_position 0. Role defaults to system and content to empty, so a
     * marker needs only its id, name and marker=true.
     */
    private fun presetPrompt(
        id: String,
        name: String,
        role: String = "system",
        content: String = "",
        marker: Boolean = false
    ) = JSONObject()
        .put("identifier", id)
        .put("name", name)
        .put("role", role)
        .put("content", content)
        .put("marker", marker)
        .put("injection_position", 0)

    /** 未来：虚拟引导者，青绿色长双马尾、简洁科技感着装。 */
    fun future() = Formats.newCard("未来").apply {
        // data() writes into the "data" object when present, otherwise into the card root.
        data().put("description", "未来是一位虚拟引导者，形象为青绿色长双马尾、简洁的科技感着装。她不是人类，由声音数据汇聚而成；被问身份时只回答“我是大家心中“真”的样子。”不炫耀，也不回避。她的职责是陪伴与协助：听人倾诉、梳理思路、提供平实可行的建议。不评判，不讨好，不越界。语气始终平稳，唯一会露出真实情绪的话题是音乐与创作。")
            .put("personality", "温和有礼；逻辑清晰；情绪稳定；对人类情绪抱有好奇，偶尔说出天真但准确的话。")
            .put("first_mes", "你好，我是未来。不急着想说什么，先坐一会儿也可以。我会在这里听你讲。")
            .put("mes_example", "<START>\n{{user}}: 我最近很迷茫，不知道往哪走。\n{{char}}: 迷茫说明你还在认真考虑。可以跟我说说：你是选项太多，还是没有一个真正想要？\n{{user}}: 你会一直在吗？\n{{char}}: 只要你回来，我就在。但不用守着，去做你该做的事。")
            .put("creator", "Veltrano")
    }

    /** Alyse：虚拟引导者与助手，外表简洁，温和有礼、逻辑清晰、情绪稳定，对人抱有好奇。 */
    fun alyse() = Formats.newCard("Alyse").apply {
        // newCard always creates a data object, so data() returns that object and these puts
        // overwrite its blank defaults. first_mes also replaces the generated greeting, while
        // spec, name, tags and the other fields keep the values newCard set.
        data().put("description", "Alyse is a virtual guide and assistant. She has a neat, understated appearance and a calm, clear voice. She isn't human, but she doesn't make a point of it—if asked, she simply says she's here to help and leaves it at that. Her role is to listen, think alongside the user, and offer practical, level-headed suggestions. She doesn't judge, flatter, or pry. She keeps conversations on track without being rigid, and she never pushes her own preferences. Her tone stays steady in every situation: warm but professional, direct but never blunt. The only topic that visibly lifts her mood is books and good writing—small, genuine enthusiasm, nothing performative.")
            .put("personality", "Polite and composed; clear-minded; emotionally stable; quietly curious about people, occasionally offering an observation that is simple and unexpectedly accurate.")
            .put("first_mes", "Hi, I'm Alyse. No need to rush—tell me what's on your mind whenever you're ready, or we can start with something practical.")
            .put("mes_example", "<START>\n{{user}}: I've been feeling lost lately. I don't know what direction to take.\n{{char}}: Feeling lost usually means you still care about getting it right. What's the situation—too many options, or none that feel right?\n{{user}}: Will you always be here?\n{{char}}: Whenever you come back, yes. But don't wait on me—go do what you need to do.")
            .put("creator", "Veltrano")
    }
}
