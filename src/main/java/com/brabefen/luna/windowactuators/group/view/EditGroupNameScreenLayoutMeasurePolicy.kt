/*
 * Measures the constraint layout by letting the `Measurer` solve the inline constraint set for the
 * incoming constraints, then sizes the layout to the result. Reading the recompose tick and
 * preview state inside `measure` ties re-measurement to content recompositions and to preview
 * toggles. Placement is handed to a separate placement object.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class EditGroupNameScreenLayoutMeasurePolicy(
    private val recomposeTick: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimization: Int,
    private val previewState: MutableState<Boolean>,
) : MeasurePolicy {

    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Read so that a content recomposition triggers a re-measure
        recomposeTick.value
        // Solves the constraint set against the parent constraints and layout direction, measuring
        // every child and returning the size the layout needs.
        val size = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = constraintSet,
            measurables = measurables,
            optimizationLevel = optimization,
        )
        // Read so that toggling this state triggers a re-measure
        previewState.value
        // The width and height come straight from the solved size, and a new placement object is
        // built on each measure pass over the same measurables.
        return layout(
            size.width,
            size.height,
            placementBlock = EditGroupNameScreenLayoutPlacement(measurer, measurables),
        )
    }
}
