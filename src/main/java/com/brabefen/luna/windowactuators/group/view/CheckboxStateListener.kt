/*
 * Turns a checkbox state callback into a Boolean, storing it in the shared MutableState before
 * passing it to onCheckedChange.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import com.pelnetro.design.composables.CheckboxState

class CheckboxStateListener (
    private val onCheckedChange: (Boolean) -> Unit,
    private val checkedState: MutableState<Boolean>
) : (CheckboxState) -> Unit {
    override fun invoke(currentState: CheckboxState) = onStateChanged(currentState)

    fun onStateChanged(currentState: CheckboxState){
        // UNCHECKED yields true and every other CheckboxState yields false.
        checkedState.value = (currentState == CheckboxState.UNCHECKED)
        onCheckedChange(checkedState.value)
    }
}
