/*
 * Flips a boolean state and marks the inline constraint set as known dirty, so the constraints are
 * treated as changed along with the flag.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleFlagAction(
    private val flag: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        flag.value = !flag.value
        constraintSet.knownDirty = true
    }
}
