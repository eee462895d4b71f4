/*
 * Callback that flips a boolean state, which notifies its readers, and marks the inline constraint
 * set as known dirty.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class CreateEntryCodeInputScreenDirtyToggle(private val state: MutableState<Boolean>, private val constraintSet: ConstraintSetForInlineDsl) : Function0<Unit> {
    override fun invoke() {
        state.value = state.value.not()
        constraintSet.knownDirty = true
    }
}
