/*
 * A no-argument callback that flips a boolean state and marks the inline constraint DSL as dirty.
 */
package com.pelnetro.design.composables.selectionPopup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Toggles the state and sets the dirty flag.
 */
internal class ToggleStateAndSetDirty(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        // Each call inverts the value, for example false becomes true.
        state.value = !state.value
        dsl.knownDirty = true
    }
}
