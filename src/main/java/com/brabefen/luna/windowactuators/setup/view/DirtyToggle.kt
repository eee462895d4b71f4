/*
 * Each call flips the boolean, so every call is a real state change for its readers, and marks the
 * constraint set known dirty.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class DirtyToggle(
    val state: MutableState<Boolean>,
    val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        constraintSet.knownDirty = true
    }

}
