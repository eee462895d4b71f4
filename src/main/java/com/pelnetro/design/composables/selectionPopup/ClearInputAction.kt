/*
 * Resets a search popup: clears the query text and restores both the string list and the pair list
 * to their full, unfiltered contents.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.MutableState

internal class ClearInputAction(
    private val strings: List<String>,
    private val pairs: List<Pair<String, String>>,
    private val query: MutableState<String>,
    private val filtered: MutableState<List<String>>,
    private val filteredPairs: MutableState<List<Pair<String, String>>>
) : () -> Unit {
    override fun invoke() {
        query.value = ""
        filtered.value = strings
        filteredPairs.value = pairs
    }
}
