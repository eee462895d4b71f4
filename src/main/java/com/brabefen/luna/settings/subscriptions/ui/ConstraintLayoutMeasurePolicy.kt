/*
 * Measures and places ConstraintLayout children by delegating to a Measurer. Measure computes the
 * size from the incoming constraints, layout direction, constraint set and revision. The placement
 * block then asks the same measurer to place the measurables. Reading the two unit states inside
 * measure ties this pass to their later writes.
 */
package com.brabefen.luna.settings.subscriptions.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

private class ConstraintLayoutMeasurePolicy(
    private val passState: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val measuredState: MutableState<Unit>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Read to subscribe this measure pass to state changes
        passState.value
        val w = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            revision
        )
        // Because measuredState is read after performMeasure, a later write to it triggers another
        // measure pass.
        measuredState.value
        return layout(w.width, w.height) {
            with(measurer) {
                performLayout(measurables)
            }
        }
    }
}
