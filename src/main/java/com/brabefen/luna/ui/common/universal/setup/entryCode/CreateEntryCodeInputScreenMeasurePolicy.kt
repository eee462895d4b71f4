/*
 * Measure policy that sizes all children through the ConstraintLayout measurer, using the inline
 * constraint set and revision, and then places them with CreateEntryCodeInputScreenPlacement. It
 * reads one Unit state before measuring and one after, so writes to either state trigger a new
 * measure pass.
 */
package com.brabefen.luna.ui.common.universal.setup.entryCode

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class CreateEntryCodeInputScreenMeasurePolicy(private val stateA: MutableState<Unit>, private val measurer: Measurer, private val constraintSet: ConstraintSetForInlineDsl, private val revision: Int, private val stateB: MutableState<Unit>) : MeasurePolicy {
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult = run {
        stateA.value
        // The measurer returns the layout size and keeps the child placements that the placement
        // block uses.
        val size = measurer.performMeasure(constraints, layoutDirection, constraintSet, measurables, revision)
        stateB.value
        layout(size.width, size.height, placementBlock = CreateEntryCodeInputScreenPlacement(measurer, measurables))
    }
}
