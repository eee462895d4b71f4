/*
 * Flips the boolean state and sets the inline-DSL constraint set's knownDirty flag, so readers of
 * the state see the change.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleFlagAction(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
