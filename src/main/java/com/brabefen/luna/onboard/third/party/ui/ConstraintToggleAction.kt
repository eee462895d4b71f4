/*
 * Inverts a boolean state and sets the constraint set's knownDirty flag, packaged as a no-argument
 * action that can be passed where a callback is expected.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

internal class ConstraintToggleAction(
    private val state: MutableState<Boolean>,
    private val constraintSet: ConstraintSetForInlineDsl
) : Function0<Unit> {
                        override fun invoke() {
                            state.value = !state.value
                            constraintSet.knownDirty = true
                        }
                    }
