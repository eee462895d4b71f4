/*
 * Holds the screen's state so the dock's button slot can compose the apply button. The button is
 * enabled only while the current selection differs from index. A click runs a PrimaryButtonClick
 * built from the device, the callback and the shared loading, selection, dirty and applied states.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.AlarmDevice
import com.pelnetro.design.composables.button.PelneTroPrimaryButton

internal class PrimaryButtonContent(
    private val index: Int,
    private val onSelect: (AlarmDevice, Int) -> Unit,
    private val device: AlarmDevice,
    private val selectedIndex: MutableIntState,
    private val isLoading: MutableState<Boolean>,
    private val dirty: MutableState<Boolean>,
    private val applied: MutableState<Boolean>,
) {
    @Composable
    fun Content() {
        PelneTroPrimaryButton(
            text = stringResource(R.string.apply),
            enabled = getCurrentSelection(selectedIndex) != index,
            onClick = remember(onSelect, device) {
                // Keyed only on onSelect and device. The state holders are captured at first
                // creation, so passing new ones would not rebuild the handler.
                PrimaryButtonClick(
                    onSelect = onSelect,
                    device = device,
                    isLoading = isLoading,
                    selectedIndex = selectedIndex,
                    dirty = dirty,
                    applied = applied
                )
            }
        )
    }
}
