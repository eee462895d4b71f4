/*
 * Chooses between a full-screen empty state and the device list, driven by the shared state
 * holders passed in. Selection writes back into selectedDeviceState, and connect navigates to a
 * route built from that value only when it is non-empty.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController
import com.brabefen.luna.model.AAEDevice

/**
 * Purpose: Screen content that switches between the device list and the empty state.
 * Inputs: selectedDeviceState, navController, dismissFlagState, devicesState.
 * Outputs: Renders Content or EmptyListContent.
 * Lifecycle: Composed inside ScreenScaffold content slot.
 * Failure modes: None; UI driven by state inputs.
 */
class ScreenContent(
    private val selectedDeviceState: MutableState<String>,
    private val navController: NavController,
    private val dismissFlagState: MutableState<Boolean>,
    private val devicesState: MutableState<List<AAEDevice>>
) {
    @Composable
    fun Render(paddingValues: PaddingValues) {
        // The dismiss flag takes priority over the list. When it is set, the empty state fills the
        // whole screen and the scaffold padding is not applied.
        if (readDismissFlag(dismissFlagState)) {
            EmptyListContent(modifier = Modifier.fillMaxSize())
            return
        }

        val modifier = Modifier.padding(paddingValues)
        val deviceList = readDeviceList(devicesState)
        val selectedDevice = readSelectedDevice(selectedDeviceState)
        // The lambdas are remembered per state holder, so they keep the same identity across
        // recompositions unless the holder or controller changes.
        val onSelect = remember(selectedDeviceState) { { value: String -> selectDevice(selectedDeviceState, value) } }
        val onConnect = remember(selectedDeviceState, navController) { { navigateIfSelected(navController, selectedDeviceState) } }

        Content(
            modifier = modifier,
            deviceList = deviceList,
            selectedDevice = selectedDevice,
            onSelect = onSelect,
            onConnect = onConnect
        )
    }

    companion object {
        private fun selectDevice(selectedDeviceState: MutableState<String>, value: String) {
            writeSelectedDevice(selectedDeviceState, value)
        }

        private fun navigateIfSelected(navController: NavController, selectedDeviceState: MutableState<String>) {
            // An empty selection does nothing. For example, "" skips navigation, while "abc" goes
            // to HUB_CONNECTING/abc.
            if (!readSelectedDevice(selectedDeviceState).isNullOrEmpty()) {
                // The selection is read again when connect is pressed, so the route uses the
                // latest choice.
                navController.navigate("HUB_CONNECTING/${readSelectedDevice(selectedDeviceState)}")
            }
        }
    }
}
