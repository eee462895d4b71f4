/*
 * Flips a Boolean Compose state each time it is invoked and flags the inline constraint set as
 * dirty, so constraints get re-evaluated against the new value.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ConstraintToggleAction(
    val toggleState: MutableState<Boolean>,
    val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        toggleState.value = !toggleState.value
        constraintSet.knownDirty = true
    }
}
