package com.brabefen.luna.onboard.forgotpwd.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Toggles the flag and marks the constraint set as dirty.
 */
internal class ConstraintSetDirtyToggle(
    private val flag: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    /**
     * Flips the flag to notify its readers, and marks the set dirty so its constraints are
     * rebuilt.
     */
    override fun invoke() {
        flag.value = !flag.value
        constraintSet.knownDirty = true
    }
}
