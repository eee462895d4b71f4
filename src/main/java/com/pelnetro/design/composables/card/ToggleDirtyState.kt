/*
 * Flips the Boolean state so that anything reading it sees a change, and marks the inline
 * constraint set as known dirty.
 */
package com.pelnetro.design.composables.card

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleDirtyState(private val isDirty: MutableState<Boolean>, private val constraintSet: ConstraintSetForInlineDsl) :
    () -> Unit {
    override fun invoke() {
        isDirty.value = !isDirty.value
        constraintSet.knownDirty = true
    }
}
