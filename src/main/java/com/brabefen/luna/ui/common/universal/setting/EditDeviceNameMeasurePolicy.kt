/*
 * Measures the constraint layout's children through the Measurer and then places them. Measurement
 * reads two states, so writes to either one invalidate and re-run it.
 */
package com.brabefen.luna.ui.common.universal.setting

import androidx.compose.runtime.MutableState
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.constraintlayout.compose.ConstraintSetForInlineDsl
import androidx.constraintlayout.compose.Measurer

internal class EditDeviceNameMeasurePolicy(
    private val state: MutableState<Unit>,
    private val measurer: Measurer,
    private val dsl: ConstraintSetForInlineDsl,
    private val revision: Int,
    private val currentSet: MutableState<Unit>
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints
    ): MeasureResult {
        // The value is unused; reading it only subscribes this measure pass to writes of state.
        state.value
        with(measurer) {
            val size = performMeasure(
                constraints,
                layoutDirection,
                dsl,
                measurables,
                revision
            )
            currentSet.value
            return layout(size.width, size.height) {
                // Placement relies on the results of performMeasure above, so it has to run after
                // that call, inside the layout's placement block.
                with(measurer) { performLayout(measurables) }
            }
        }
    }
}
