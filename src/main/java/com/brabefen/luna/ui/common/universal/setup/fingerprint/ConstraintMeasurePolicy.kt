/*
 * Measure policy that hands constraint solving to the Measurer. It reads two state objects around
 * measurement, runs performMeasure with the inline constraint set and optimization level, and
 * sizes the layout to the returned width and height. Placement goes to ConstraintPlacement, which
 * shares the same measurer and measurables.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.brabefen.luna.ui.common.universal.setup.fingerprint

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintMeasurePolicy(
    private val beforeMeasureTrigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val afterMeasureTrigger: MutableState<Unit>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // Read only for its effect: reading state inside measure makes any later write to it
        // trigger a remeasure.
        beforeMeasureTrigger.value
        val layoutSize = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        // Same reasoning as the read before measuring, so writes to either state invalidate this
        // pass.
        afterMeasureTrigger.value
        return layout(
            layoutSize.width,
            layoutSize.height,
            placementBlock = ConstraintPlacement(measurer, measurables)
        )
    }
}
