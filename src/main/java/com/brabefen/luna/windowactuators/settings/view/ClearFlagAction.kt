/*
 * Click action that resets a shared Boolean state to false through a file-private setter, so
 * repeated calls leave it false.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState

internal class ClearFlagAction(
    private val state: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        setSaveFlag(state, false)
    }
}

private fun setSaveFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
