/*
 * Measure policy for the constraint layout: it hands the measurables and incoming constraints to
 * the Measurer, sizes the layout to the result, and places the children through
 * LayoutPlacementAction.
 */
package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintMeasurePolicy(
    private val recomposeState: MutableState<*>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val mode: Int,
    private val layoutState: MutableState<*>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // This bare read registers recomposeState with the snapshot system, so a later write to it
        // triggers a fresh measure.
        recomposeState.value
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            dsl,
            measurables,
            mode
        )
        // Read after measuring, so a later write to layoutState also invalidates this measurement.
        layoutState.value
        return layout(size.width, size.height, placementBlock = LayoutPlacementAction(measurer, measurables))
    }
}
