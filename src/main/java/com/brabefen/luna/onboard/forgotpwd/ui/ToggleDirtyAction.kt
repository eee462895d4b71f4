package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Action that toggles a boolean flag and marks the constraint set as dirty.
 */
internal class ToggleDirtyAction(
    private val flag: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        // Flipping the flag always changes its value, so every reader is invalidated.
        flag.value = !flag.value
        // This forces the constraint set to be treated as changed on the next measure.
        constraintSet.knownDirty = true
    }
}
