/*
 * Measure policy that has a Measurer size the children from the inline DSL constraint set, then
 * hands placement to ConstraintLayoutPlacement. Reading constraintSet and appliedSet inside
 * measure subscribes this layout to both states, so a write to either reruns measurement. The
 * index field is passed through as the optimization level.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasure(
    private val constraintSet: MutableState<*>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val index: Int,
    private val appliedSet: MutableState<*>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The value is unused; the read exists so that changes to constraintSet trigger a
        // remeasure.
        constraintSet.value // trigger the state read
        val size = with(measurer) {
            performMeasure(
                constraints = constraints,
                layoutDirection = layoutDirection,
                constraintSet = dsl,
                measurables = measurables,
                optimizationLevel = index,
            )
        }

        // Read only for its subscription, like constraintSet above.
        appliedSet.value
        return layout(
            width = size.width,
            height = size.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables)
        )
    }
}
