package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Flips the flag state and marks the inline constraint set as dirty.
 */
internal class ConstraintLayoutToggle(
    private val flagState: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        flagState.value = flagState.value.not()
        // Marking the set dirty makes the next measurement rebuild constraints even if nothing
        // else changed.
        dsl.knownDirty = true
    }
}
