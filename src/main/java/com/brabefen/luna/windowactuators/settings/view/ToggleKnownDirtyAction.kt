/*
 * Flips isDirty on each call, so its value always changes and its readers are notified, then flags
 * the constraint set as known dirty.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleKnownDirtyAction(
    private val isDirty: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        isDirty.value = !isDirty.value
        constraintSet.knownDirty = true
    }
}
