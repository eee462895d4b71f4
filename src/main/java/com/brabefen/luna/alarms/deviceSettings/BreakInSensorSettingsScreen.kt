/*
 * Renders the settings screen for a break-in sensor as one scrolling column of sections: name, arm
 * modes, advanced settings, notifications, integrations, utilities and device information. Each
 * section reads the passed sensor and reports taps through the caller's callbacks. The switches
 * also record the changed field in model.updatedProperties and then hand back a copied sensor, so
 * the caller decides how to apply the change. The root composable collects bannerFlow to track
 * whether a banner panel is expanded. A back press while it is expanded, or a false emission,
 * first dismisses the navigation-bar overlay through the view model and then marks the panel
 * collapsed.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.SensorContactMode
import com.brabefen.luna.alarms.devices.SensorConfigType
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.BreakInSensor
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.getArmModeAsStringResourceId
import com.brabefen.luna.sharedUseCases.integrations.Utils
import com.google.accompanist.systemuicontroller.SystemUiController
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

@Composable
fun BreakInSensorSettingsScreen(
    model: AlarmDeviceSettingsViewModel,
    sensor: BreakInSensor,
    sensorEnabled: Boolean,
    requestCode: Int,
    sensorStateFlow: Flow<Boolean>,
    areas: List<SecurityArea>,
    onBannerClick: () -> Unit,
    onDeviceNameClick: () -> Unit,
    onContactModeChange: (SensorContactMode) -> Unit,
    onIntegrationsClick: () -> Unit,
    onRemoveDeviceClick: () -> Unit,
    onFirmwareClick: () -> Unit,
    onUtilitiesClick: () -> Unit,
    onModesClick: () -> Unit,
    onAreaClick: () -> Unit,
    onNotificationsChange: (AlarmDevice) -> Unit,
    onSensitivityClick: () -> Unit,
    onChimeClick: () -> Unit,
    onUpdateClick: () -> Unit,
    bannerFlow: SharedFlow<Boolean>,
) {

    // True while bannerFlow last emitted true. It gates the BackHandler, so back presses are
    // intercepted only while the panel is open.
    val isPanelExpanded = remember {
        mutableStateOf(false)
    }

    val systemUiController = rememberSystemUiController()
    val scope = rememberCoroutineScope()
    val sensorIsRebooting = remember { mutableStateOf(false) }

    // Keyed on Unit, so the collectors start once when the screen enters composition and are
    // cancelled when it leaves. Each flow is collected in its own child coroutine, so a slow flow
    // cannot hold up the other.
    LaunchedEffect(Unit) {
        launch {
            // collectLatest cancels handling of an older emission when a newer one arrives. On
            // false, the overlay is dismissed before the state is updated, the same order
            // handleBack uses.
            bannerFlow.collectLatest { show ->
                if (!show) model.dismissNavigationBarsOverlay(systemUiController, requestCode)
                isPanelExpanded.value = show
            }
        }
        // Mirrors the latest value of sensorStateFlow into sensorIsRebooting.
        launch { sensorStateFlow.collectLatest { isRebooting -> sensorIsRebooting.value = isRebooting } }
    }

    // While the panel is expanded, back closes the panel instead of leaving the screen.
    BackHandler(isPanelExpanded.value) { handleBack(scope, model, systemUiController, requestCode, isPanelExpanded) }

    // This is computed once per composition and is not refreshed if the hub changes.
    val showCameraText = remember {
        mutableStateOf(Utils.hasCameraInHouse(model.currentHub.value.houseId))
    }

    MainTheme {
        Surface {
            Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                DeviceName(sensor, onDeviceNameClick)
                DeviceModes(sensor, onContactModeChange)
                DeviceSettings(model, sensor, onSensitivityClick, onNotificationsChange, onChimeClick)
                DeviceNotifications(model, sensor, onNotificationsChange)
                DeviceIntegrations(showCameraText.value, onIntegrationsClick)
                DeviceUtilities(onUtilitiesClick, onRemoveDeviceClick)
                // The area row is shown only when sensorEnabled is true, and tapping the location
                // row calls onBannerClick.
                DeviceInformation(
                    sensor = sensor,
                    areas = areas,
                    onAreaClick = onAreaClick,
                    onLocationClick = onBannerClick,
                    onFirmwareClick = onFirmwareClick,
                    onUpdateClick = onUpdateClick,
                    signalInfo = sensor.status.signalInfo,
                    showAreas = sensorEnabled,
                )
            }
        }
    }
}

/**
 * Closes the banner panel from a back press. It runs in the screen's remembered coroutine scope,
 * so the work is cancelled if the screen leaves composition. The overlay is dismissed with the
 * same requestCode before the expanded flag is cleared.
 */
private fun handleBack(
    scope: CoroutineScope,
    model: AlarmDeviceSettingsViewModel,
    systemUiController: SystemUiController,
    requestCode: Int,
    isPanelExpanded: MutableState<Boolean>
) {
    scope.launch {
        model.dismissNavigationBarsOverlay(systemUiController, requestCode)
        isPanelExpanded.value = false
    }
}

@Composable
private fun DeviceName(
    sensor: BreakInSensor,
    onClick: () -> Unit
) {
    Column {
        PelneTroSectionHeader(stringResource(id = R.string.device_name_section))
        // Read-only field: typing is ignored, and renaming happens only through the pencil icon,
        // which calls onClick.
        PelneTroInputField(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
            value = sensor.name,
            onValueChange = { },
            readOnly = true,
            trailingIcon = Icons.PENCIL,
            onTrailingIconClick = {
                onClick()
            }
        )
    }
}

@Composable
private fun DeviceModes(
    device: BreakInSensor,
    onChangeContactMode: (SensorContactMode) -> Unit,
) {
    Column {
        PelneTroSectionHeader(
            stringResource(id = R.string.application_modes),
            stringResource(id = R.string.application_modes_description),
        )
        // Each row shows the current arm setting for one mode group and passes the matching
        // SensorContactMode to the callback, so one handler serves all three rows.
        PelneTroListItem(
            label = stringResource(id = R.string.away_and_vacation_mode),
            description = stringResource(
                id = getArmModeAsStringResourceId(device.fullArmMode)
            ),
            onClick = {
                onChangeContactMode(SensorContactMode.AWAY)
            },
        )
        PelneTroListItem(
            label = stringResource(id = R.string.home_modes),
            description = stringResource(
                id = getArmModeAsStringResourceId(device.partArmMode)
            ),
            onClick = {
                onChangeContactMode(SensorContactMode.HOME)
            },
        )
        // The disarm row is backed by a boolean, so it shows on or off rather than an arm-mode
        // string.
        PelneTroListItem(
            label = stringResource(id = R.string.disarm_modes),
            description =
            if (device.unsetArmMode) stringResource(id = R.string.on)
            else stringResource(id = R.string.off),
            onClick = {
                onChangeContactMode(SensorContactMode.DISARM)
            },
        )
    }
}

@Composable
private fun DeviceSettings(
    model: AlarmDeviceSettingsViewModel,
    sensor: BreakInSensor,
    onSensitivityClick: () -> Unit,
    onSettingsChange: (AlarmDevice) -> Unit,
    onChimeClick: () -> Unit,
) {
    // contactOnly is true when the configuration type is anything but ContactOnly. showBreakInMode
    // is true when it is anything but BreakInOnly. Both are recomputed from the passed sensor on
    // each recomposition.
    val contactOnly = sensor.configurationType != SensorConfigType.ContactOnly
    val showBreakInMode = sensor.configurationType != SensorConfigType.BreakInOnly
    Column {
        PelneTroSectionHeader(stringResource(id = R.string.advanced_settings))
        // Turning this switch on sets sensitivity to 4 and reedEnabled to showBreakInMode; turning
        // it off sets sensitivity to 0 and reedEnabled to true. Example: enabling it while
        // showBreakInMode is false records reedEnabled false and sensitivity 4. Each change is
        // added to updatedProperties first and then passed on as a sensor copy.
        PelneTroSwitchItem(
            label = stringResource(id = R.string.magnetic_contact),
            description = stringResource(id = R.string.detects_if_door_or_window_is_opened),
            isChecked = contactOnly,
            onCheckedChange = { isEnabled ->
                val newSensitivity = if (isEnabled) 4 else 0
                val newConfig = !isEnabled || showBreakInMode
                model.updatedProperties.addProperty("reedEnabled", newConfig)
                model.updatedProperties.addProperty("sensitivity", newSensitivity)
                onSettingsChange(
                    sensor.copy(
                        reedEnabled = newConfig,
                        sensitivity = newSensitivity
                    )
                )
            }
        )

        // The sensitivity row appears only while the magnetic contact switch shows checked. The
        // string resource is chosen from the sensitivity value, and that same value is passed as
        // the format argument.
        if (contactOnly) {
            val sensitivityReading =
                getSensorSensitivityStringResourceId(sensor.sensitivity)
            PelneTroListItem(
                label = stringResource(id = R.string.sensitivity),
                description = stringResource(
                    id = sensitivityReading,
                    sensor.sensitivity
                ),
                onClick = {
                    onSensitivityClick()
                },
            )
        }

        // The new sensitivity keeps the current value when contactOnly is true. Otherwise it is 0
        // when enabling and 4 when disabling. Example: with contactOnly false, turning the switch
        // off gives sensitivity 4 and reedEnabled false. reedEnabled always follows the switch
        // directly.
        PelneTroSwitchItem(
            label = stringResource(id = R.string.break_in),
            description = stringResource(id = R.string.detects_if_sensor_is_broken_into),
            isChecked = showBreakInMode,
            onCheckedChange = { isEnabled ->
                val newSensitivity: Int = when {
                    contactOnly -> sensor.sensitivity
                    isEnabled && !contactOnly -> 0
                    else -> 4
                }
                model.updatedProperties.addProperty("reedEnabled", isEnabled)
                model.updatedProperties.addProperty("sensitivity", newSensitivity)
                onSettingsChange(
                    sensor.copy(
                        reedEnabled = isEnabled,
                        sensitivity = newSensitivity
                    )
                )
            }
        )
        // A chime of 0 shows the none text; any other value is formatted into chime_value.
        PelneTroListItem(
            label = stringResource(id = R.string.chime),
            description = if (sensor.chime == 0) stringResource(id = R.string.none)
            else stringResource(id = R.string.chime_value, sensor.chime),
            onClick = {
                onChimeClick()
            },
        )
        // Final exit is offered only when reedEnabled is true on the passed sensor. Its change
        // records only finalExitEnabled.
        if (sensor.reedEnabled) {
            PelneTroSwitchItem(
                label = stringResource(id = R.string.final_exit),
                description = stringResource(id = R.string.hub_will_ignore_sensor_when_arming),
                isChecked = sensor.finalExitEnabled,
                onCheckedChange = { isEnabled ->
                    model.updatedProperties.addProperty("finalExitEnabled", isEnabled)
                    onSettingsChange(sensor.copy(finalExitEnabled = isEnabled))
                }
            )
        }
    }
}

@Composable
private fun DeviceNotifications(
    model: AlarmDeviceSettingsViewModel,
    sensor: BreakInSensor,
    onSettingsChange: (AlarmDevice) -> Unit,
) {
    Column {
        PelneTroSectionHeader(stringResource(id = R.string.notifications_section))
        // Both notification switches follow the same pattern: record the field name and value in
        // updatedProperties, then pass a copy with that single field changed.
        PelneTroSwitchItem(
            label = stringResource(id = R.string.tamper_alerts),
            description = stringResource(id = R.string.the_hub_will_notify_you_when_sensor_is_removed_from_wall),
            isChecked = sensor.tamperEnabled,
            onCheckedChange = { isChecked ->
                model.updatedProperties.addProperty("tamperEnabled", isChecked)
                onSettingsChange(sensor.copy(tamperEnabled = isChecked))
            },
        )
        PelneTroSwitchItem(
            label = stringResource(id = R.string.connection_alerts),
            description = stringResource(id = R.string.notify_me_when_the_device_disconnects_from_my_hub),
            isChecked = sensor.rfSupervisionEnabled,
            onCheckedChange = { isChecked ->
                model.updatedProperties.addProperty("rfSupervisionEnabled", isChecked)
                onSettingsChange(sensor.copy(rfSupervisionEnabled = isChecked))
            },
        )
    }
}

@Composable
private fun DeviceIntegrations(
    enabled: Boolean,
    onClick: () -> Unit
) {
    Column {
        PelneTroSectionHeader(
            stringResource(id = R.string.integrations),
            stringResource(id = R.string.automate_your_security_devices_with_other_smartthings)
        )
        // The extra value text is shown only when enabled is true; otherwise an empty string
        // leaves the value blank. The row stays tappable either way.
        PelneTroListItem(
            label = stringResource(id = R.string.view_integrations),
            value = if (enabled) stringResource(id = R.string.non_actionable_content) else "",
            onClick = onClick,
        )
    }
}

@Composable
private fun DeviceUtilities(
    onTestClick: () -> Unit,
    onRemoveDeviceClick: () -> Unit
) {
    Column {
        PelneTroSectionHeader(stringResource(id = R.string.utilities))
        // The walk-test row calls the callback that the screen receives as onUtilitiesClick.
        PelneTroListItem(
            label = stringResource(id = R.string.sensor_walk_test),
            onClick = {
                onTestClick()
            },
        )
        PelneTroListItem(
            label = stringResource(id = R.string.remove_device),
            onClick = {
                onRemoveDeviceClick()
            },
        )
    }
}

@Composable
private fun DeviceInformation(
    sensor: BreakInSensor,
    areas: List<SecurityArea>,
    onAreaClick: () -> Unit,
    onLocationClick: () -> Unit,
    onFirmwareClick: () -> Unit,
    onUpdateClick: () -> Unit,
    signalInfo: Pair<Int, Int>,
    showAreas: Boolean,
) {
    Column {
        PelneTroSectionHeader(stringResource(id = R.string.information))
        PelneTroListItem(
            label = stringResource(id = R.string.type),
            value = sensor.deviceType.toString(),
        )
        PelneTroListItem(
            label = stringResource(id = R.string.serial_number),
            value = sensor.serial,
        )
        PelneTroListItem(
            label = stringResource(id = R.string.firmware),
            value = sensor.status.firmwareVersion,
        )
        if (showAreas) {
            // The area name is found by matching areaId against the first entry of
            // sensor.deviceAreaId. If no area matches, the description is an empty string.
            PelneTroListItem(
                label = stringResource(id = R.string.area),
                description = areas.firstOrNull { it.areaId == sensor.deviceAreaId.first() }?.name
                    ?: "",
                // Choosing an area only makes sense when there is more than one
                onClick = { if (areas.size > 1) onAreaClick() },
            )
        }
        // A blank location, including one made only of whitespace, shows the unassigned text
        // instead.
        PelneTroListItem(
            label = stringResource(id = R.string.location),
            description = sensor.location.ifBlank { stringResource(R.string.unassigned) },
            onClick = onLocationClick,
        )
        PelneTroVerticalSpacer28()

        // The RF signal text comes from a string resource id held in the sensor status.
        PelneTroListItem(
            label = stringResource(id = R.string.device_rf_signal),
            value = stringResource(id = sensor.status.connectionQualityStringResourceId),
        )

        // signalInfo holds the signal text resource and the signal icon
        PelneTroListItem(
            label = stringResource(id = R.string.device_signal),
            value = stringResource(id = signalInfo.first),
            icon = signalInfo.second,
            iconColor = MainTheme.colors.contentSecondary,
        )
        // This row shows no value and only forwards taps. The firmware string itself is shown in
        // the earlier firmware row.
        PelneTroListItem(
            label = stringResource(id = R.string.firmware_version),
            onClick = onFirmwareClick,
        )
        PelneTroCompactItem(
            label = stringResource(id = R.string.check_for_updates),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = onUpdateClick,
        )
        PelneTroVerticalSpacer96()
    }
}
