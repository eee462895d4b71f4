/*
 * Flips a boolean state and marks the inline constraint set as known dirty, so each call changes
 * observed state and flags the constraints.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

private class RecomposeToggle(
    private val toggled: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        toggled.value = !toggled.value
        constraintSet.setKnownDirty(true)
    }
}
