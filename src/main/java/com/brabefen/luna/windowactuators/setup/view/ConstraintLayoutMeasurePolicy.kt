/*
 * Measures and places a constraint layout's children through one Measurer. performMeasure solves
 * the constraint set against the incoming constraints and returns the layout size. The layout
 * block then asks the same measurer to place the measurables. Both trigger states are read inside
 * measure, so their writes can cause remeasurement.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    recomposeTrigger: MutableState<Unit>,
    measurer: Measurer,
    constraintSet: ConstraintSetForInlineDsl,
    layoutId: Int,
    remeasureTrigger: MutableState<Unit>,
) : MeasurePolicy {
    @JvmField
    val recomposeTrigger: MutableState<Unit> = recomposeTrigger

    @JvmField
    val measurer: Measurer = measurer

    @JvmField
    val constraintSet: ConstraintSetForInlineDsl = constraintSet

    @JvmField
    val layoutId: Int = layoutId

    @JvmField
    val remeasureTrigger: MutableState<Unit> = remeasureTrigger
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read so that changes of the state trigger a new measurement.
        recomposeTrigger.value
        val size =
            measurer.performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                layoutId
            )
        // This state is also read during measurement, so that writes to it cause a new measurement
        // even when the constraints are unchanged.
        remeasureTrigger.value
        return layout(size.width, size.height) {
            // Placement relies on the results from performMeasure above, so it has to run after it
            // on the same measurer.
            with(measurer) { performLayout(measurables) }
        }
    }
}
