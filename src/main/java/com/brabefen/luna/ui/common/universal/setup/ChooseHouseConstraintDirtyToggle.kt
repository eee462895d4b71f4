/*
 * Invoking it flips the boolean toggle state, which notifies readers of that state, and sets the
 * constraint set's knownDirty flag.
 */
package com.brabefen.luna.ui.common.universal.setup

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ChooseHouseConstraintDirtyToggle(
    private val toggle: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        toggle.value = !toggle.value
        constraintSet.knownDirty = true
    }
}
