/*
 * Flips a boolean state and flags the inline constraint set as changed, so the next measure treats
 * it as dirty.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class EditGroupNameScreenLayoutToggle(
    private val toggleState: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {

    override fun invoke() {
        toggleState.value = !toggleState.value
        // Without this flag, the constraint set could be treated as unchanged and the layout would
        // not be solved again.
        constraintSet.knownDirty = true
    }
}
