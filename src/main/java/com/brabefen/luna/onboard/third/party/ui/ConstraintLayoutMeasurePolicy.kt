/*
 * Measures and places the children of a constraint layout by handing both steps to the Measurer,
 * using the given constraint set and its version. Reading the two flags before and after measuring
 * makes the policy depend on them, so a write to either one asks for a new measure pass.
 */
package com.brabefen.luna.onboard.third.party.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class ConstraintLayoutMeasurePolicy(
    private val dirtyStateBefore: MutableState<Boolean>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val constraintSetVersion: Int,
    private val dirtyStateAfter: MutableState<Boolean>
) : MeasurePolicy {
        override fun MeasureScope.measure(
            measurables: List<Measurable>,
            constraints: Constraints
        ): MeasureResult {
            dirtyStateBefore.value
            val size = measurer.performMeasure(
                constraints, layoutDirection, constraintSet, measurables, constraintSetVersion
            )
            dirtyStateAfter.value
            // The layout takes the size the Measurer computed, and the children are placed only
            // after measuring has finished.
            return layout(size.width, size.height) {
                with(measurer) { performLayout(measurables) }
            }
        }
    }
