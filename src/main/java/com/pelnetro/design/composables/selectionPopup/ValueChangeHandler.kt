/*
 * Text-change callback that copies each new input value directly into the shared query state.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.MutableState

internal class ValueChangeHandler(private val query: MutableState<String>) : (String) -> Unit {
    override fun invoke(value: String) {
        query.value = value
    }
}
