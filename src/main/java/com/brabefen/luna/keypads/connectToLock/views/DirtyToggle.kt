/*
 * Callback that flips a Boolean state and marks the inline constraint DSL dirty together, on every
 * invocation.
 */
package com.brabefen.luna.keypads.connectToLock.views

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class DirtyToggle(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
