/*
 * Action that flips a boolean state and marks the inline constraint set as dirty, so the next
 * measure treats the constraints as changed.
 */
package com.brabefen.luna.ui.settings.accessManagement.pandorafingerprint.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleStateAction(val state: MutableState<Boolean>, val dsl: ConstraintSetForInlineDsl) : Function0<Unit> {

    override fun invoke() {
        state.value = !state.value
        dsl.knownDirty = true
    }
}
