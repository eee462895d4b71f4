package com.brabefen.luna.onboard.registration.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measures every child in one pass through the measurer; the layout takes exactly the size the
 * measurer reports.
 */
internal class ConstraintMeasurePolicy(
    val beforeState: MutableState<*>,
    val measurer: Measurer,
    val constraintSet: ConstraintSetForInlineDsl,
    val optimizationLevel: Int,
    val afterState: MutableState<*>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Read only so that this measurement is redone when the state changes
        beforeState.value
        val size =
            measurer.performMeasure(
                constraints,
                layoutDirection,
                constraintSet,
                measurables,
                optimizationLevel,
            )
        // Also read, so that a change to this state also forces a new measurement.
        afterState.value
        // Placement reuses the same measurer and measurables.
        return layout(size.width, size.height, placementBlock = ConstraintLayoutPlacement(measurer, measurables))
    }
}
