/*
 * Toggles a shared boolean state and then marks the inline constraint set dirty each time it is
 * invoked.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

@PublishedApi
internal class ConstraintLayoutToggleAction(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {

    override fun invoke() {
        state.value = !state.value
        // Flags the constraint set for re-evaluation after the state flip.
        dsl.knownDirty = true
    }
}
