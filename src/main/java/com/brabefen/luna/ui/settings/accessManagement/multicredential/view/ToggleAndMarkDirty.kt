/*
 * Flips the direction state and marks the inline constraint set dirty. The next measure pass,
 * which reads this state, can then use the rebuilt constraints.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleAndMarkDirty(
    private val directionState: MutableState<Boolean>,
    private val constraintSetForInlineDsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        directionState.value = !directionState.value
        constraintSetForInlineDsl.knownDirty = true
    }
}
