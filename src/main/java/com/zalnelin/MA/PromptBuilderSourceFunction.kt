/*
 * Exposes the builder's searchableMessageText as a function from a JSON message to its text.
 */
package com.zalnelin.MA

import org.json.JSONObject

internal class PromptBuilderSourceFunction(private val builder: PromptBuilder) : (JSONObject) -> String {
    override fun invoke(json: JSONObject): String = builder.searchableMessageText(json)
}
