/*
 * Click action for a string row: writes the chosen string into the query, then reports that string
 * to the optional selection callback.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.MutableState

internal class SelectItemAction(
    private val value: String,
    private val onSelected: ((String) -> Unit)?,
    private val query: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        query.value = value
        onSelected?.invoke(query.value)
    }
}
