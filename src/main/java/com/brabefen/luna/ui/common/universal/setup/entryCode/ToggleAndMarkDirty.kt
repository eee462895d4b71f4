/*
 * Flips the Boolean state and marks the inline constraint set dirty, so the next measure reapplies
 * constraints.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleAndMarkDirty(
    private val state: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : Function0<Unit> {
    override fun invoke() {
        state.value = !state.value
        constraintSet.knownDirty = true
    }
}
