/*
 * Measures and places a ConstraintLayout's children through a shared Measurer, reading two trigger
 * states so that writes to them make the measure pass run again.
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

internal class ConstraintLayoutMeasurePolicy(
    private val layoutTrigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val remeasureTrigger: MutableState<Unit>,
) : MeasurePolicy {
    /**
     * Order: read layoutTrigger, measure everything with the constraint set and optimization
     * level, read remeasureTrigger, then report the measured size.
     */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        // Reading the states subscribes this measure pass to their changes
        layoutTrigger.value
        val measureResult = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        remeasureTrigger.value
        // The layout is exactly the size the measurer computed, and placement uses the positions
        // from that same measure.
        return layout(measureResult.width, measureResult.height) {
            with(measurer) { performLayout(measurables) }
        }
    }
}
