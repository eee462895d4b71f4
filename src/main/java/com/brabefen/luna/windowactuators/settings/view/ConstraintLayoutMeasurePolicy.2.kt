package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measures the children with the ConstraintLayout Measurer, then places them where that
 * measurement put them.
 */
class ConstraintLayoutMeasurePolicy(
	private val layoutState: MutableState<Boolean>,
	private val measurer: Measurer,
	private val dsl: ConstraintSetForInlineDsl,
	private val optimizationLevel: Int,
	private val recomposeState: MutableState<Boolean>,
) : MeasurePolicy {
	override fun MeasureScope.measure(
		measurables: List<Measurable>,
		constraints: Constraints,
	): MeasureResult {
		layoutState.value // read so a change of this state measures again
		val size = measurer.performMeasure(
			constraints,
			layoutDirection,
			dsl,
			measurables,
			optimizationLevel,
		)
		recomposeState.value // read so a change of this state measures again
		// performLayout uses the result of performMeasure above, so the two calls must stay in
		// this order.
		return layout(size.width, size.height) {
			measurer.performLayout(this, measurables)
		}
	}
}
