/*
 * Measures the card's children with a ConstraintLayout Measurer against the inline-DSL constraint
 * set, then places them through PlacementLayout using that same measurer and list. The recompose
 * trigger and the constraint set state are read inside measure. Because of these reads, a write to
 * either state from CardLayoutContent or ConstraintSetSender can make this measure run again.
 */
package com.pelnetro.design.composables.card

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer
import androidx.constraintlayout.compose.RawConstraintSet

internal class ConstraintMeasurePolicy(
    private val recomposeTrigger: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val constraintSetState: MutableState<RawConstraintSet?>
) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        recomposeTrigger.value // read so that measuring observes this state
        val size = measurer.performMeasure(constraints, layoutDirection, constraintSet, measurables, optimizationLevel)
        constraintSetState.value // read so that measuring observes this state
        // The reported size is exactly what the measurer computed, and positioning is left to the
        // placement block.
        return layout(size.width, size.height, placementBlock = PlacementLayout(measurer, measurables))
    }
}
