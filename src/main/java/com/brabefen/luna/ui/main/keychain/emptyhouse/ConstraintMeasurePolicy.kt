package com.brabefen.luna.ui.main.keychain.emptyhouse

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

/**
 * Measure policy of the ConstraintLayout on the empty houses screen.
 */
internal class ConstraintMeasurePolicy(
    private val invalidator: MutableState<Unit>,
    private val measurer: Measurer,
    private val constraintSet: ConstraintSetForInlineDsl,
    private val optimizationLevel: Int,
    private val measureState: MutableState<Unit>
) : MeasurePolicy {

    /**
     * Measures every child through the measurer and leaves placement to ConstraintPlacement.
     */
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        invalidator.value // read so that a change to it triggers a remeasure
        // The layout size comes from the constraint set solved within the incoming constraints.
        val size = measurer.performMeasure(
            constraints,
            layoutDirection,
            constraintSet,
            measurables,
            optimizationLevel
        )
        measureState.value // read so that a change to it triggers a remeasure
        // The placement block runs later, in the layout phase, with the same measurer and
        // measurables.
        return layout(
            size.width,
            size.height,
            placementBlock = ConstraintPlacement(
                measurer,
                measurables
            )
        )
    }
}
