/*
 * Holds one JSON entry together with its book and index numbers, printed under the name Candidate.
 */
package com.zalnelin.MA

import org.json.JSONObject

data class PromptBuilderCandidate(val book: Int, val index: Int, val value: JSONObject) {
    override fun toString(): String = "Candidate(book=$book, index=$index, value=$value)"
}
