/*
 * Measures the constraint layout children through a shared Measurer and hands placement to
 * ConstraintLayoutPlacement. It reads the direction and id states during measurement, so a change
 * to either leads to a new measure pass.
 */
package com.brabefen.luna.ui.settings.accessManagement.multicredential.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val directionState: MutableState<*>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val idState: MutableState<*>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read only so that changes of this state trigger a new measure pass
        directionState.value
        // The size comes from solving constraintSet against the incoming constraints and the
        // current layout direction.
        val layoutSize = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = constraintSet,
            measurables = measurables,
            optimizationLevel = optimizationLevel
        )
        // Like directionState, idState is read only to subscribe, here after measuring, so updates
        // to it also cause a remeasure.
        idState.value
        // Placement uses the same measurer, so children are placed at the positions solved in this
        // measure pass.
        return layout(
            width = layoutSize.width,
            height = layoutSize.height,
            placementBlock = ConstraintLayoutPlacement(measurer, measurables)
        )
    }
}
