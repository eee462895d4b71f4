/*
 * Flips a boolean state and marks the constraint set known-dirty, so a state change and a dirty
 * set are always signalled together, with the flip first.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

class ToggleAndMarkDirty(
    private val toggledState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : Function0<Unit> {
    override fun invoke() {
        val toggled = toggledState.value
        toggledState.value = !toggled
        constraintSet.setKnownDirty(true)
    }
}
