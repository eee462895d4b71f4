/*
 * Measures a constraint layout by delegating to a Measurer with a fixed ConstraintSetForInlineDsl
 * and optimization level, then reports the measured size and hands placement to
 * MeasuredPlacementLayout. Two states are read during measurement only to subscribe to them, so
 * writing either one reruns this measure pass.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintSetMeasurePolicy(
    private val platformDelegate: MutableState<*>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val forceMeasureSideEffect: MutableState<*>,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read only so that this measurement is invalidated when the state changes.
        platformDelegate.value

        val placeable = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel,
        )
        // Read only so that this measurement is invalidated when the state changes.
        forceMeasureSideEffect.value

        // Placement reuses the same measurer and measurables, so it depends on performMeasure
        // having run first in this pass.
        return layout(
            placeable.width,
            placeable.height,
            placementBlock = MeasuredPlacementLayout(measurer, measurables)
        )
    }
}
