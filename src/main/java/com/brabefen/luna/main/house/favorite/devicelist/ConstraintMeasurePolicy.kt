/*
 * Measures and places the constraint layout's children through a Measurer. measure asks the
 * measurer to solve the inline-DSL constraint set against the incoming constraints, layout
 * direction and revision. It returns a layout of the solved size. Placement is delegated to a
 * ConstraintPlacementBlock that holds the same measurer and measurables.
 */
package com.brabefen.luna.main.house.favorite.devicelist

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * All inputs are fixed at construction, so a new revision or constraint set needs a new policy
 * instance.
 */
internal class ConstraintMeasurePolicy(
    private val firstState: MutableState<Unit>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val secondState: MutableState<Boolean>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Reads the states so that a change in either triggers a new measure pass.
        firstState.value
        // The reported size comes from the measurer's solution rather than directly from the
        // incoming constraints.
        val layoutSize =
            measurer.performMeasure(
                constraints,
                layoutDirection,
                dsl,
                measurables,
                revision
            )
        secondState.value
        return layout(
            layoutSize.width,
            layoutSize.height,
            placementBlock = ConstraintPlacementBlock(measurer, measurables)
        )
    }
}
