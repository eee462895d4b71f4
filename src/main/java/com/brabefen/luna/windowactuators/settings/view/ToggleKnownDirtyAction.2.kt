package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl

class ToggleKnownDirtyAction(
	private val toggleState: MutableState<Boolean>,
	private val dsl: ConstraintSetForInlineDsl,
) : () -> Unit {
	/**
	 * Flipping yields a new value on every call, and the constraint set is also marked dirty.
	 */
	override fun invoke() {
		toggleState.value = !toggleState.value
		dsl.knownDirty = true
	}
}
