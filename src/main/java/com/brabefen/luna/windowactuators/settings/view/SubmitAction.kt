/*
 * On every press it hides the error, clears focus from the field and then passes the current draft
 * name to onSubmit, in that order.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager

internal class SubmitAction(
    private val focusManager: FocusManager,
    private val onSubmit: (String) -> Unit,
    private val setErrorVisible: MutableState<Boolean>,
    private val draftName: MutableState<String>,
) {

    fun submit() {
        setErrorVisible.value = false
        focusManager.clearFocus()
        onSubmit(draftName.value)
    }
}
