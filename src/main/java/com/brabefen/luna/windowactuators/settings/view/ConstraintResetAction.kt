package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Flips the toggle state and marks the constraint set as dirty.
 */
private class ConstraintResetAction(
    private val toggleState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        // Negating always changes the value, so readers are always notified.
        toggleState.value = !toggleState.value
        // Forces the constraint set to be applied again on the next measure.
        constraintSet.knownDirty = true
    }
}
