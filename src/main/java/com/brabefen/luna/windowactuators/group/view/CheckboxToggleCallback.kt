/*
 * Turns a tap on the all-devices checkbox into a stored Boolean and then notifies the listener.
 * The two top-level helpers read and write that holder.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import com.pelnetro.design.composables.CheckboxState

/**
 * Toggles all devices selected state when checkbox state changes.
 */
internal class CheckboxToggleCallback(
    private val onAllDevicesSelectedChanged: (Boolean) -> Unit,
    private val allDevicesSelected: MutableState<Boolean>
) : (CheckboxState) -> Unit {

    override fun invoke(currentState: CheckboxState) {
        // The argument is the state before the tap: UNCHECKED stores true, and CHECKED or any
        // other state stores false.
        setAllDevicesSelected(
            state = allDevicesSelected,
            value = currentState == CheckboxState.UNCHECKED
        )
        onAllDevicesSelectedChanged(getAllDevicesSelected(allDevicesSelected))
    }
}

internal fun getAllDevicesSelected(state: MutableState<Boolean>) = state.value

internal fun setAllDevicesSelected(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
