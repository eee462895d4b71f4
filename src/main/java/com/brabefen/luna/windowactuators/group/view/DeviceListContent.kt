/*
 * Builds the rows of a lazy list for picking window actuators for a group: a title, a select-all
 * checkbox, then one row per actuator, each preceded by a location header when the wrapper's
 * isShownLocationName flag is set. DeviceListContent hands each row to renderer classes, while
 * SelectDevicesListContent draws the checkbox rows itself with the design-system components. Both
 * read the actuator list from a MutableState each time they are invoked on a LazyListScope, so
 * they are meant to be passed as a lazy column's content. Selection changes leave only through the
 * callbacks.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.model.group.WindowActuatorWrapInfo
import com.pelnetro.design.composables.CheckboxState.CHECKED
import com.pelnetro.design.composables.CheckboxState.UNCHECKED
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer16
import com.pelnetro.design.composables.listItem.PelneTroCompactCheckboxItem
import com.pelnetro.design.theme.MainTheme

/**
 * Implements the LazyListScope function type, so an instance can be passed straight to a lazy
 * column as its content; the callbacks and states are only handed on to the row renderers.
 */
internal class DeviceListContent(
    private val onCheckedChange: (Boolean) -> Unit,
    private val allDevicesSelected: MutableState<Boolean>,
    private val windowActuators: MutableState<List<WindowActuatorWrapInfo>>,
    private val headerText: String,
    private val onActuatorClick: () -> Unit
) : (LazyListScope) -> Unit {
    override fun invoke(lazyListScope: LazyListScope) {
        // The title is added first so it stays at the top of the list.
        lazyListScope.item(content = manageGroupDevicesTitleItem)

        // The renderer is built and applied to the item scope inside the item lambda, so it runs
        // each time that row is composed.
        lazyListScope.item {
            CheckboxItemRenderer(
                onCheckedChange,
                allDevicesSelected
            )(this)
        }

        // Reading the state once means every row added in this pass comes from the same list.
        val windows = windowActuators.value
        windows.forEach {
            // Without braces this condition guards only the header item, and the actuator row
            // below is added for every element. For example, three actuators where only the first
            // and third are flagged give two headers and three rows.
            if (it.isShownLocationName)
            lazyListScope.item { LocationHeaderItem(it, headerText)(this) }

            lazyListScope.item {
                ActuatorItemRenderer(
                    wrapInfo = it,
                    onActuatorSelectionChanged = onActuatorClick
                )(this)
            }
        }
    }
}

/**
 * Lays out the same rows as DeviceListContent, but it is not a function type; it is called through
 * the invoke operator and draws its rows directly.
 */
class SelectDevicesListContent(
    private val onSelectAllChange: (Boolean) -> Unit,
    private val selectAllChecked: MutableState<Boolean>,
    private val actuators: MutableState<List<WindowActuatorWrapInfo>>,
    private val defaultLocation: String,
    private val onSelectionChanged: () -> Unit
) {
    operator fun invoke(lazyColumn: LazyListScope) = addItems(lazyColumn)

    private fun addItems(lazyColumn: LazyListScope) = with(lazyColumn) {
        item(content = selectDevicesTitleItem)
        item {
            PelneTroCompactCheckboxItem(
                modifier = Modifier.padding(top = MainTheme.dimens.spacing24),
                text = stringResource(R.string.select_all_label),
                state = if (selectAllChecked.isSelected()) CHECKED else UNCHECKED,
                onCheckedChange = remember(onSelectAllChange) {
                    CheckboxStateListener(
                        onSelectAllChange, selectAllChecked
                    )
                }
            )
        }
        actuators.value.forEach { windowActuatorWrap ->
            if (windowActuatorWrap.isShownLocationName) {
                // The spacer sits inside the same item as the header, so the gap scrolls with it.
                item {
                    PelneTroVerticalSpacer16()
                    PelneTroSectionHeader(
                        windowActuatorWrap.actuator.location?.locationName ?: defaultLocation
                    )
                }
            }
            item {
                // The handler writes the new flag onto the wrapper object first and only then
                // calls onSelectionChanged, so the callback sees the updated selection.
                PelneTroCompactCheckboxItem(
                    text = windowActuatorWrap.actuator.actuatorName,
                    state = if (windowActuatorWrap.isSelected) CHECKED else UNCHECKED,
                    onCheckedChange = {
                        windowActuatorWrap.isSelected =
                            it == UNCHECKED
                        onSelectionChanged()
                    }
                )
            }
        }
    }

    private fun MutableState<Boolean>.isSelected() = this.value
}
