/*
 * Measures and places children through a ConstraintLayout Measurer using an inline constraint DSL,
 * an optimization level and two state triggers.
 */
package com.brabefen.luna.onboard.common

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class InlineConstraintMeasurePolicy(
    private val measureTrigger: MutableState<Any?>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val layoutTrigger: MutableState<Any?>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Reading the trigger inside measure registers a snapshot read, so changing its value
        // makes Compose run this measure again.
        @Suppress("UNUSED_EXPRESSION")
        measureTrigger.value
        // The measurer works out the container size from the incoming constraints, layout
        // direction, DSL and children.
        val layoutSize = measurer.performMeasure(
            constraints, layoutDirection, dsl,
            measurables, optimizationLevel
        )
        // This read happens during measure too, not inside the placement block, so changing it
        // also re-runs measure.
        @Suppress("UNUSED_EXPRESSION")
        layoutTrigger.value
        // Placement reuses the measurer's results from performMeasure, so it must follow that
        // call.
        return layout(layoutSize.width, layoutSize.height) {
            with(measurer) { performLayout(measurables) }
        }
    }
}
