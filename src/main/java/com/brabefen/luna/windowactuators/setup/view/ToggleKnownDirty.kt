/*
 * Callback that flips a boolean state, so that every call produces a new value, and sets
 * knownDirty on the constraint set.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleKnownDirty(
    @JvmField val state: MutableState<Boolean>,
    @JvmField val constraintSet: ConstraintSetForInlineDsl,
) : Function0<Unit> {

    override operator fun invoke() {
        state.value = !state.value
        constraintSet.knownDirty = true
    }
}
