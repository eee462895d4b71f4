/*
 * Measures a ConstraintLayout's children through the Measurer, which solves the inline DSL
 * constraint set within the incoming constraints. The layout then takes the size the solver
 * returned and hands placement to ConstraintPlacementAction, which gets the same Measurer and
 * measurables. The Boolean and Int states are only read, never written, here. A Boolean state like
 * the one ToggleDirtyAction flips can therefore drive a new measure pass.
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

internal class ConstraintMeasurePolicy(
    private val recompose: MutableState<Boolean>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val state: MutableState<Int>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Reading the states subscribes this measure pass to their changes
        val localRecomposeState = recompose.value
        // The optimizationLevel is passed straight to the solver, and layoutSize is the container
        // size it computed for these measurables.
        val layoutSize = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = dsl,
            measurables = measurables,
            optimizationLevel = optimizationLevel,
        )
        val localMeasureState = state.value
        return layout(
            layoutSize.width,
            layoutSize.height,
            placementBlock = ConstraintPlacementAction(measurer, measurables),
        )
    }
}
