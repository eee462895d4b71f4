/*
 * Flips a Boolean state to notify its readers, then marks the inline constraint set dirty so that
 * it is rebuilt on the next pass.
 */
package com.brabefen.luna.ui.settings.accessManagement.alarmAccessManagement

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

private class ToggleRecomposeAction(
    val state: MutableState<Boolean>,
    val dsl: ConstraintSetForInlineDsl
) : () -> Unit {

    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
