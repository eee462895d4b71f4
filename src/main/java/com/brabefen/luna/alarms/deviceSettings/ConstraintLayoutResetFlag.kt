/*
 * Callback that flips a Boolean state, invalidating whatever read it, and sets knownDirty on the
 * inline DSL constraint set.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ConstraintLayoutResetFlag(
    private val flag: MutableState<Boolean>,
    private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
    override fun invoke() {
        flag.value = !flag.value
        // mark the constraint dsl as dirty
        dsl.knownDirty = true
    }

}
