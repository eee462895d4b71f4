/*
 * Inverts a boolean state and marks the inline constraint set known dirty; inverting always
 * changes the value, so observers of the state see an update.
 */
package com.brabefen.luna.onboard.login.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleKnownDirtyAction(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
