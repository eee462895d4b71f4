/*
 * Measures the error screen with the shared Measurer and the inline constraint set, sizing the
 * layout to the result. It then hands placement to ErrorScreenPlacementBlock, which relies on that
 * same Measurer's results.
 */
package com.brabefen.luna.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ErrorScreenMeasurePolicy(
    private val measureTrigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val dirtyTrigger: MutableState<Unit>
) : MeasurePolicy {

    @Suppress("RestrictedApi")
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Reading the state here ties this measure pass to it, so a write from the side effect
        // forces a remeasure.
        measureTrigger.value // read to subscribe
        val size = measurer.performMeasure(
            constraints = constraints,
            layoutDirection = layoutDirection,
            constraintSet = dsl,
            measurables = measurables,
            optimizationLevel = revision
        )
        // Same subscription for dirtyTrigger, the other state the side effect writes when its send
        // fails.
        dirtyTrigger.value // read to subscribe
        return layout(
            size.width,
            size.height,
            placementBlock = ErrorScreenPlacementBlock(
                measurer = measurer,
                measurables = measurables
            )
        )
    }
}
