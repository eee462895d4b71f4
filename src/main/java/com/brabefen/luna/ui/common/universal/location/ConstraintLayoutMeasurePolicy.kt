/*
 * Measures constraint-layout content. Each pass passes the constraints, the layout direction, the
 * inline constraint set and the children to the Measurer. It then reports the size that comes back
 * and places the children through a PlacementLayoutAction that shares the same Measurer and
 * measurables.
 */
package com.brabefen.luna.ui.common.universal.location

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val state: MutableState<Boolean>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val contentIndex: Int,
    private val state1: MutableState<Boolean>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The states are read only so that a change to them triggers a new measure pass.
        state.value
        // The returned size becomes the layout's width and height below, with no further clamping
        // in this method.
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            dsl,
            measurables,
            contentIndex
        )
        state1.value
        // Placement runs later, in the layout phase, so it relies on the same measurer that just
        // measured these measurables.
        return layout(
            size.width,
            size.height,
            placementBlock = PlacementLayoutAction(
                measurer,
                measurables
            )
        )
    }
}
