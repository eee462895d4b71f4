/*
 * Assembles the choose-device screen as a Scaffold and passes the same showDialogState to both the
 * top bar and the body, so the close icon and the quit dialog share one flag. Each recomposition
 * builds new top bar and body objects and invokes them straight away, and the body is given the
 * Scaffold's inner padding.
 */
package com.brabefen.luna.windowactuators.setup.view

import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.brabefen.luna.windowactuators.model.setup.DeviceDisplayInfo

class WASetupChooseDeviceScaffoldContent(
    private val showDialogState: MutableState<Boolean>,
    private val onConfirm: () -> Unit,
    private val devices: List<DeviceDisplayInfo>,
    private val selectedDevice: DeviceDisplayInfo?,
    private val onDeviceSelected: (DeviceDisplayInfo) -> Unit,
    private val onNext: () -> Unit,
    private val onSkip: () -> Unit,
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        Scaffold(
            topBar = {
                WASetupChooseDeviceTopBar(
                    showDialogState = showDialogState,
                )()
            },
            content = { padding ->
                WASetupChooseDeviceBodyContent(
                    onConfirm = onConfirm,
                    devices = devices,
                    selectedDevice = selectedDevice,
                    onDeviceSelected = onDeviceSelected,
                    onNext = onNext,
                    onSkip = onSkip,
                    onBack = onBack,
                    showDialogState = showDialogState,
                )(padding)
            },
        )
    }
}
