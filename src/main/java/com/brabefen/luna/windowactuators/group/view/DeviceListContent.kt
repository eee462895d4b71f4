package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo

/**
 * Builds the list in a fixed order: details header, select-all checkbox, then one row per
 * actuator, each preceded by its location header when flagged.
 */
internal class DeviceListContent(
    private val onCheckedChange: (Boolean) -> Unit,
    private val allDevicesSelected: MutableState<Boolean>,
    private val windowActuators: MutableState<List<WindowActuatorWrapInfo>>,
    private val headerText: String,
    private val onActuatorClick: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        lazyListScope.item { HeaderDetailsItem }

        lazyListScope.item {
            CheckboxItemRenderer(
                onCheckedChange,
                allDevicesSelected
            )
        }

        val windows = windowActuators.value
        windows.forEach {
            // Without braces this condition covers only the location header; the actuator row
            // below is added for every entry.
            if (it.isShownLocationName)
            lazyListScope.item { LocationHeaderItem(it, headerText) }

            lazyListScope.item {
                ActuatorItemRenderer(
                    item = it,
                    onItemClicked = onActuatorClick
                )
            }
        }
    }
}
