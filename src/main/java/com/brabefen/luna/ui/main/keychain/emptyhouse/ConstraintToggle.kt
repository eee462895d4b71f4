package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

/**
 * Toggles the content state of the ConstraintLayout and marks its constraint set dirty.
 */
internal class ConstraintToggle(
    private val state: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : () -> Unit {

    /**
     * Setting knownDirty makes the constraint set count as changed, even if its contents look the
     * same.
     */
    override fun invoke() {
        // Toggle state
        state.value = !state.value
        // Mark the constraint set as changed
        constraintSet.knownDirty = true
    }
}
