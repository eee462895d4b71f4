/*
 * Draws the "all devices" checkbox row with 28 units of space above it, and its checked look
 * follows the shared allDevicesSelected holder. Taps go to a CheckboxToggleCallback, which writes
 * that holder and reports the new value to onAllDevicesSelectedChanged.
 */
package com.brabefen.luna.windowactuators.group.view

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.windowactuators.R
import com.pelnetro.design.composables.CheckboxState
import com.pelnetro.design.composables.listItem.PelneTroCompactCheckboxItem
import com.pelnetro.design.theme.MainTheme

/**
 * Renders the checkbox item that selects all devices.
 */
internal class CheckboxItemRenderer(
    private val onAllDevicesSelectedChanged: (Boolean) -> Unit,
    private val allDevicesSelected: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {

    @Composable
    override fun invoke(itemScope: LazyItemScope) {
        // The holder's value is read during composition through getAllDevicesSelected, so a write
        // to it redraws this row.
        PelneTroCompactCheckboxItem(
            modifier = Modifier.padding(top = MainTheme.dimens.spacing28),
            text = stringResource(R.string.weather_shade_all_devices),
            state = if (getAllDevicesSelected(allDevicesSelected)) CheckboxState.CHECKED
            else CheckboxState.UNCHECKED,
            onCheckedChange = remember(onAllDevicesSelectedChanged) {
                // Only the listener is a key, and the state holder is passed by reference, so
                // changes to its value keep the same callback object.
                CheckboxToggleCallback(
                    onAllDevicesSelectedChanged = onAllDevicesSelectedChanged,
                    allDevicesSelected = allDevicesSelected
                )
            }
        )
    }
}
