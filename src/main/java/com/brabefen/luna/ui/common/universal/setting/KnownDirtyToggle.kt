/*
 * Flips a boolean state and sets the inline constraint set's knownDirty flag, doing both together
 * on each call.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class KnownDirtyToggle(
    private val state: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) : () -> Unit {
    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
