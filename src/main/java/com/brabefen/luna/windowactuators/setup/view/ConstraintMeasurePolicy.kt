/*
 * Measure policy that lets the constraint measurer size every child, then hands placement to a
 * PlacementLayout built from the same measurer and children. Both trigger states are read but
 * their values are unused, so the measure pass observes them and runs again when either is
 * written.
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

/**
 * Measures the children through the measurer and places them with [PlacementLayout].
 */
internal class ConstraintMeasurePolicy(
    val layoutTrigger: MutableState<*>,
    val measurer: Measurer,
    val constraintSet: ConstraintSetForInlineDsl,
    val optimizationLevel: Int,
    val placementTrigger: MutableState<*>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // A bare read is enough to subscribe this measure pass to the trigger.
        layoutTrigger.value

        val layoutSize = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = constraintSet,
            measurables = measurables,
            optimizationLevel = optimizationLevel
        )

        placementTrigger.value
        return layout(layoutSize.width, layoutSize.height, placementBlock = PlacementLayout(
            measurer, measurables
        )
        )
    }
}
