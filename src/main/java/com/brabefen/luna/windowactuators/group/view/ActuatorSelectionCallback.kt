package com.brabefen.luna.windowactuators.group.view

import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.CheckboxState

/**
 * Updates actuator selection state when checkbox state changes.
 */
internal class ActuatorSelectionCallback(
    private val wrapInfo: WindowActuatorWrapInfo,
    private val onActuatorSelectionChanged: () -> Unit
) : (CheckboxState) -> Unit {

    override fun invoke(currentState: CheckboxState) {
        // Toggling an unchecked item selects it, toggling a checked one deselects it
        if (currentState == CheckboxState.UNCHECKED) {
            wrapInfo.isSelected = true
        }
        else {
            wrapInfo.isSelected = false
        }
        // Runs after isSelected is written, so the callback sees the new selection, including on
        // repeated toggles.
        onActuatorSelectionChanged()
    }
}
