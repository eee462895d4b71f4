/*
 * Shows the settings screen for a door position sensor. The public composable collects the view
 * model's UI state and hands plain values, plus click lambdas, to a private view that draws the
 * screen from its parameters alone. The view puts a top bar over a column with two sections. The
 * Configuration section holds navigation rows, and the About section holds read-only details,
 * battery and help links. Which rows appear, and what text they show, depends on the sensor mode
 * and the UX capabilities in that state.
 */
package com.brabefen.luna.doorpositionsensors.settings.view

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorBatteryInfoResponse
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorBatteryState
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorMode
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorSettings
import com.brabefen.luna.doorpositionsensors.model.DoorPositionSensorUxCapabilitiesResponse
import com.brabefen.luna.doorpositionsensors.settings.viewmodel.DoorPositionSensorSettingsViewModel
import com.quabevan.model.data.capabilities.BatteryLevelVisualization
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import com.pelnetro.design.theme.gray300

/**
 * Each navigation callback receives the serial number or the mode that is current when the row is
 * tapped, not the value from when the screen was first composed.
 */
@Composable
fun DoorPositionSensorSettingsScreen(
    viewModel: DoorPositionSensorSettingsViewModel,
    onDoorOpenerStyle: (String) -> Unit,
    onFirmwareUpdate: (String) -> Unit,
    onCalibrateDevice: (String) -> Unit,
    onFactoryReset: (String) -> Unit,
    onInstallationGuide: (DoorPositionSensorMode) -> Unit,
    onTroubleshoot: () -> Unit,
    onFinishActivity: () -> Unit
) {
    // collectAsState subscribes to the state flow, so each new emission recomposes this function
    // and the view with fresh values.
    val uiState = viewModel.uiState.collectAsState()

    // The String callbacks are wrapped in no-argument lambdas that read uiState.value only when
    // invoked. This keeps the view unaware of the view model. onBack and onTroubleshoot already
    // take no arguments, so they pass straight through.
    DoorPositionSensorSettingsView(
        onBack = onFinishActivity,
        onDoorOpenerStyle = { onDoorOpenerStyle(uiState.value.serialNumber) },
        onFirmwareUpdate = { onFirmwareUpdate(uiState.value.serialNumber) },
        onCalibrateDevice = { onCalibrateDevice(uiState.value.serialNumber) },
        onFactoryReset = { onFactoryReset(uiState.value.serialNumber) },
        onInstallationGuide = { onInstallationGuide(uiState.value.doorPositionSensorSettings.mode) },
        onTroubleshoot = onTroubleshoot,
        serialNumber = uiState.value.serialNumber,
        settings = uiState.value.doorPositionSensorSettings,
        currentFirmwareVersion = uiState.value.currentFirmwareVersion,
        batteryInfo = uiState.value.batteryInfo,
        uxCapabilities = uiState.value.uxCapabilities,
    )
}

/**
 * Holds no state of its own. Every row is rebuilt from the parameters on each recomposition.
 */
@Composable
private fun DoorPositionSensorSettingsView(
    onBack: () -> Unit,
    onDoorOpenerStyle: () -> Unit,
    onFirmwareUpdate: () -> Unit,
    onCalibrateDevice: () -> Unit,
    onFactoryReset: () -> Unit,
    onInstallationGuide: () -> Unit,
    onTroubleshoot: () -> Unit,
    serialNumber: String,
    settings: DoorPositionSensorSettings,
    currentFirmwareVersion: String,
    batteryInfo: DoorPositionSensorBatteryInfoResponse,
    uxCapabilities: DoorPositionSensorUxCapabilitiesResponse
) {
    // The theme wraps everything so the Surface, Scaffold and design-system rows pick up its
    // colors and typography.
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // The Scaffold passes its content padding as the lambda parameter, and the Column
            // applies it so rows are not drawn under the top bar.
            Scaffold(
                topBar = {
                    PelneTroTopBar(
                        title = stringResource(R.string.door_position_sensor_settings_screen_title),
                        navIcon = Icons.ARROW_LEFT.resId,
                        onNavigationClick = onBack
                    )
                },
                content = {
                    Column(modifier = Modifier.padding(it)) {
                        // Configuration section
                        PelneTroSectionHeader(
                            title = stringResource(id = R.string.door_position_sensor_settings_section_configuration)
                        )

                        // Only TILT maps to the tilt label. Every other mode, including any mode
                        // added later, shows the contact label.
                        val doorOpenerStyleText = if (settings.mode == DoorPositionSensorMode.TILT) {
                            stringResource(R.string.door_position_sensor_settings_item_door_opener_styles__tilt)
                        } else {
                            stringResource(R.string.door_position_sensor_settings_item_door_opener_styles__contact)
                        }

                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_door_opener_style),
                            secondaryText = doorOpenerStyleText,
                            trailingIcon = Icons.CHEVRON_RIGHT.resId,
                            onClick = onDoorOpenerStyle
                        )

                        // This row has no secondary text. The firmware version itself appears in
                        // the About section below.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_firmware_update),
                            trailingIcon = Icons.CHEVRON_RIGHT.resId,
                            onClick = onFirmwareUpdate
                        )

                        // The calibration row is composed only in TILT mode, so in any other mode
                        // onCalibrateDevice cannot be triggered from this screen.
                        if (settings.mode == DoorPositionSensorMode.TILT) {
                            PelneTroCompactItem(
                                primaryText = stringResource(id = R.string.door_position_sensor_settings_item_calibrate_device),
                                trailingIcon = Icons.CHEVRON_RIGHT.resId,
                                onClick = onCalibrateDevice
                            )
                        }

                        // Tapping this row only forwards the serial number through the callback.
                        // Nothing on this screen asks for confirmation first.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_factory_reset),
                            trailingIcon = Icons.CHEVRON_RIGHT.resId,
                            onClick = onFactoryReset
                        )

                        // About section
                        PelneTroSectionHeader(
                            title = stringResource(id = R.string.door_position_sensor_settings_section_about)
                        )

                        // This row has no onClick, so it only displays the serial number from the
                        // current state.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_serial_number),
                            secondaryText = serialNumber
                        )

                        // This row is display-only, like the serial number row, and shows the
                        // firmware string exactly as the state holds it.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_current_firmware),
                            secondaryText = currentFirmwareVersion
                        )

                        // With STATE visualization, the row shows batteryInfo.state as given. With
                        // any other visualization, batteryInfo.level is passed as the format
                        // argument of the battery-level string resource. For a level of 80, the
                        // resource is formatted with 80.
                        val batteryText = if (uxCapabilities.batteryLevelVisualization == BatteryLevelVisualization.STATE) {
                            batteryInfo.state
                        } else {
                            stringResource(R.string.door_position_sensor_settings_battery_level, batteryInfo.level)
                        }

                        // The two branches produce the same text. The only difference is whether a
                        // gray battery icon is attached.
                        if (uxCapabilities.showBatteryLevelIcon) {
                            PelneTroCompactItem(
                                primaryText = stringResource(id = R.string.door_position_sensor_settings_item_battery),
                                secondaryText = batteryText,
                                // Icon picked from the battery state derived from the level
                                trailingIcon = DoorPositionSensorBatteryInfoResponse.getBatteryState(batteryInfo.level).let { batteryState ->
                                    when (batteryState) {
                                        // The when is used as a value, so it must cover every case
                                        // of the state type. Adding a state means adding a branch
                                        // here. VERY_LOW and LOW share the same low-battery icon.
                                        DoorPositionSensorBatteryState.VERY_LOW -> Icons.BATTERY_LOW.resId
                                        DoorPositionSensorBatteryState.LOW -> Icons.BATTERY_LOW.resId
                                        DoorPositionSensorBatteryState.MEDIUM -> Icons.BATTERY_HALF.resId
                                        DoorPositionSensorBatteryState.FULL -> Icons.BATTERY_FULL.resId
                                    }
                                },
                                trailingIconColor = gray300
                            )
                        } else {
                            // When the capabilities turn the icon off, the battery row shows text
                            // only.
                            PelneTroCompactItem(
                                primaryText = stringResource(id = R.string.door_position_sensor_settings_item_battery),
                                secondaryText = batteryText
                            )
                        }

                        // These help rows use the square-arrow icon instead of the chevron used by
                        // the configuration rows. The installation guide callback receives the
                        // current mode, read when the row is tapped.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_view_installation_guide),
                            trailingIcon = Icons.SQUARE_ARROW_UP.resId,
                            onClick = onInstallationGuide
                        )

                        // Troubleshoot takes no argument, unlike the other actions, so nothing
                        // from the state is attached to it.
                        PelneTroCompactItem(
                            primaryText = stringResource(id = R.string.door_position_sensor_settings_item_troubleshoot),
                            trailingIcon = Icons.SQUARE_ARROW_UP.resId,
                            onClick = onTroubleshoot
                        )
                    }
                }
            )
        }
    }
}
