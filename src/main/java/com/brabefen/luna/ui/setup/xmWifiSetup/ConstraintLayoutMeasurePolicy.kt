/*
 * Measure policy for the constraint layout that measures all children through the measurer with
 * the inline constraint set and flags. It then reports the resulting container size and hands
 * placement to ConstraintLayoutPlacement.
 */
package com.brabefen.luna.ui.setup.xmWifiSetup

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val firstState: MutableState<Any?>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val flags: Int,
    private val secondState: MutableState<Any?>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Both states are read so that their changes trigger a new measurement.
        firstState.value
        // The measurer solves the constraints against the incoming constraints and layout
        // direction, and returns the container size it computed.
        val size = measurer.performMeasure(constraints, layoutDirection, dsl, measurables, flags)

        secondState.value

        // The placement block holds this measurer and these measurables, so placement uses the
        // positions solved in this same pass.
        return layout(
            width = size.width,
            height = size.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables)
        )
    }
}
