/*
 * Forces the inline constraint layout to rebuild by flipping a state flag and marking the DSL
 * dirty.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ToggleRecompose(
    private val flag: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl
) :
    () -> Unit {
    override fun invoke() = toggle()

    fun toggle() {
        // Flipping the value ensures every call writes a new value that state readers see as a
        // change.
        flag.value = !flag.value
        dsl.knownDirty = true
    }
}
