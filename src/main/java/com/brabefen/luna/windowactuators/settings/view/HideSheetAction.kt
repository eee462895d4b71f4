/*
 * Dismiss action that sets a shared Boolean visibility state to false through a file-private
 * setter, so repeated calls leave it false.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

internal class HideSheetAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setVisibilityFlag(state, false)
    }
}

private fun setVisibilityFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
