package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Lambda that toggles the boolean state and marks the dsl as dirty.
 */
internal class ToggleAndMarkDirty(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    /**
     * Flipping the state makes readers recompose, and the dirty flag stops the dsl reusing old
     * constraints.
     */
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
