/*
 * Draws one window actuator as a compact checkbox row that shows the actuator's name and is
 * checked while its wrap info is selected. A tap passes the box's prior state to an
 * ActuatorSelectionCallback, which flips isSelected on that same wrap info and then calls
 * onActuatorSelectionChanged.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCompactCheckboxItem

/**
 * Renders an individual actuator item.
 */
internal class ActuatorItemRenderer(
    private val wrapInfo: WindowActuatorWrapInfo,
    private val onActuatorSelectionChanged: () -> Unit
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        PelneTroCompactCheckboxItem(
            text = wrapInfo.actuator.actuatorName,
            state = if (wrapInfo.isSelected) CheckboxState.CHECKED
            else CheckboxState.UNCHECKED,
            onCheckedChange = remember(wrapInfo, onActuatorSelectionChanged) {
                // The callback is keyed on both constructor values, so recompositions reuse the
                // same object until a different wrap info or listener arrives.
                ActuatorSelectionCallback(
                    wrapInfo = wrapInfo,
                    onActuatorSelectionChanged = onActuatorSelectionChanged
                )
            }
        )
    }
}
