/*
 * Works as a no-argument callback that flips the Boolean state and marks the inline constraint set
 * dirty, so both change together on every call.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ConstraintLayoutStateToggle(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
