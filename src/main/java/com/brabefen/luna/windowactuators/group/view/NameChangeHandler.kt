/*
 * Value-change callback for the name input that writes each edited value into the shared groupName
 * state, which the input and create button read back.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState

internal class NameChangeHandler(
    private val groupName: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        setGroupName(groupName, value)
    }
}

private fun setGroupName(state: MutableState<String>, value: String) {
    state.value = value
}
