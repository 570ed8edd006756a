/*
 * Compares prompt-builder candidates by a priority number read from each candidate's JSON.
 */
package com.zalnelin.MA

import java.util.Comparator

// Sorts candidates by descending order value.
class PromptBuilderCandidateOrder : Comparator<PromptBuilderCandidate> {
    /**
     * Reads "order", then "insertion_order", then 100, and swaps the arguments to reverse the
     * order. A candidate with neither key sorts as 100, so it comes after 150 and before 20.
     */
    override fun compare(a: PromptBuilderCandidate, b: PromptBuilderCandidate) =
        compareValues(b.value.optInt("order", b.value.optInt("insertion_order", 100)),
            a.value.optInt("order", a.value.optInt("insertion_order", 100)))
}
