/*
 * Flips a Boolean state and marks the inline constraint set as known dirty, so readers of that
 * state see a change.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleDirtyAction(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
