/*
 * Flips a boolean state and flags the inline constraint set as dirty, so it counts as changed on
 * the next pass.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ErrorScreenToggleAction(
    private val toggleState: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {

    override fun invoke() {
        toggleState.value = !toggleState.value
        dsl.knownDirty = true
    }
}
