/*
 * Renders the settings screen for one alarm keypad: a scaffold with a top bar and a scrolling
 * column of sections for name, alarm settings, notifications, utilities and device information,
 * with a no-internet banner drawn over it. Each switch change goes through a small helper. The
 * helper records the property name and new value in model.updatedProperties, then hands a modified
 * copy of the keypad to onKeypadChanged. The screen keeps no keypad state of its own, so a switch
 * only shows its new position once the caller passes the updated keypad back in. Banner visibility
 * is a remembered boolean that bannerFlow sets, and model.dismissBanner clears it, both from the
 * flow and on a system back press.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmKeypad
import com.google.accompanist.systemuicontroller.rememberSystemUiController
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * bannerColor is an ARGB int. It is turned into a Compose Color for the banner and is also passed
 * unchanged to every dismissBanner call.
 */
@Composable
internal fun AlarmKeypadSettingsScreen(
    model: AlarmDeviceSettingsViewModel,
    keypad: AlarmKeypad,
    onBack: () -> Unit,
    onTestClick: () -> Unit,
    onDisconnectClick: () -> Unit,
    onNameDone: () -> Unit,
    onLocationClick: () -> Unit,
    onKeypadChanged: (AlarmDevice) -> Unit,
    onFirmwareUpdateClick: () -> Unit,
    onUserManualClick: () -> Unit,
    onSupportClick: () -> Unit,
    bannerColor: Int,
    bannerFlow: SharedFlow<Boolean>
) {

    // True means the banner is shown. Three writers share it: the flow collector, the
    // dismissBanner callback, and the banner's own onVisibleChange when the user dismisses it.
    val bannerState = remember { mutableStateOf(false) }
    // Remembered so the same controller is passed to dismissBanner together with bannerColor on
    // each dismissal.
    val systemUiController = rememberSystemUiController()
    // Needed because the BackHandler lambda is not a coroutine, so the dismissal has to be
    // launched in this composition-bound scope.
    val scope = rememberCoroutineScope()

    // Hide a visible banner on every emission, then show it again while the flow reports false
    LaunchedEffect(key1 = Unit) {
        // collectLatest cancels an unfinished dismissal if a newer value arrives. For example,
        // false then true shows the banner and then dismisses it, leaving it hidden.
        bannerFlow.collectLatest { networkAvailable ->
            if (bannerState.value) {
                model.dismissBanner({ newValue -> bannerState.value = newValue }, systemUiController, bannerColor)
            }

            // A true emission never sets the state to true, so on its own it can only hide the
            // banner.
            if (!networkAvailable) {
                bannerState.value = true
            }
        }
    }

    // Back is intercepted only while the banner is visible, so that press closes the banner
    // instead of reaching other back handlers. With the banner hidden, back behaves as usual.
    BackHandler(enabled = bannerState.value) {
        scope.launch {
            model.dismissBanner({ newValue -> bannerState.value = newValue }, systemUiController, bannerColor)
        }
    }

    MainTheme {
        Surface {
            // The Box stacks its children in order, so the banner declared after the Scaffold is
            // drawn on top of the settings content.
            Box {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(id = R.string.setup_magna_keypad_settings),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = onBack
                        )
                    },
                    content = {
                        Column(
                            modifier = Modifier
                                .padding(paddingValues = it)
                                .fillMaxSize()
                                .verticalScroll(rememberScrollState()),
                            verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
                            horizontalAlignment = Alignment.Start
                        ) {
                            // The sections appear top to bottom in this order, spaced by spacing28
                            // through the column's arrangement.
                            DeviceName(keypad, onNameDone)
                            DeviceSettings(model, keypad, onKeypadChanged)
                            DeviceNotifications(model, keypad, onKeypadChanged)
                            DeviceUtilities(onTestClick, onDisconnectClick)
                            // getBatteryResources is read on every recomposition. Its pair gives
                            // the status text resource first and the trailing icon second.
                            DeviceInformation(
                                keypad,
                                onLocationClick,
                                onFirmwareUpdateClick,
                                onUserManualClick,
                                onSupportClick,
                                model.getBatteryResources()
                            )
                        }
                    }
                )

                // Banner
                PelneTroNegativeBanner(
                    message = stringResource(id = R.string.no_internet_connection),
                    isVisible = bannerState.value,
                    backgroundColor = Color(bannerColor),
                    isDismissible = true,
                    showIcon = true,
                    onVisibleChange = { bannerState.value = it }
                )
            }
        }
    }
}

@Composable
private fun DeviceName(keypad: AlarmKeypad, onNameDone: () -> Unit) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.device_setting_name))

        // The field is display-only; renaming is reached through the pencil icon, which calls
        // onNameDone.
        PelneTroInputField(
            modifier = Modifier
                .padding(horizontal = MainTheme.dimens.spacing16),
            value = keypad.name,
            onValueChange = {
                // Typed input is ignored here
            },
            readOnly = true,
            trailingIcon = Icons.PENCIL,
            onTrailingIconClick = onNameDone,
        )
    }
}

@Composable
private fun DeviceSettings(
    model: AlarmDeviceSettingsViewModel,
    device: AlarmKeypad,
    onKeypadChanged: (AlarmDevice) -> Unit
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.alarm_settings))

        PelneTroSwitchItem(
            title = stringResource(id = R.string.sensor_wakeup_title),
            subtitle = stringResource(id = R.string.sensor_wakeup_description),
            checked = device.proximityWakeupEnabled
        )
        {
            // it is the switch's requested state. The checked value shown above changes only after
            // onKeypadChanged leads to a new keypad being passed in.
            updateProximityWakeupEnabled(model, onKeypadChanged, device, it)
        }
    }
}

/**
 * Records the change first and notifies the caller second, so updatedProperties already holds the
 * key when onKeypadChanged runs. The key is a plain string that is not checked against the copied
 * field; renaming either one leaves them out of step.
 */
private fun updateProximityWakeupEnabled(
    model: AlarmDeviceSettingsViewModel,
    onKeypadChanged: (AlarmDevice) -> Unit,
    device: AlarmKeypad,
    enabled: Boolean
) {
    model.updatedProperties.addProperty("proximityWakeupEnabled", enabled)
    onKeypadChanged(device.copy(proximityWakeupEnabled = enabled))
}

@Composable
private fun DeviceNotifications(
    model: AlarmDeviceSettingsViewModel,
    device: AlarmKeypad,
    onKeypadChanged: (AlarmDevice) -> Unit
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.notifications))

        PelneTroSwitchItem(
            title = stringResource(id = R.string.tamper_alerts),
            subtitle = stringResource(id = R.string.tamper_alerts_description),
            checked = device.tamperEnabled,
        )
        {
            updateTamperEnabled(model, onKeypadChanged, device, it)
        }

        PelneTroSwitchItem(
            title = stringResource(id = R.string.rf_supervision_title),
            subtitle = stringResource(id = R.string.rf_supervision_description),
            checked = device.rfSupervisionEnabled
        )
        {
            updateRfSupervisionEnabled(model, onKeypadChanged, device, it)
        }
    }
}

/**
 * Works like the proximity helper, but for the tamper flag and the "tamperEnabled" key.
 */
private fun updateTamperEnabled(
    model: AlarmDeviceSettingsViewModel,
    onKeypadChanged: (AlarmDevice) -> Unit,
    device: AlarmKeypad,
    enabled: Boolean
) {
    model.updatedProperties.addProperty("tamperEnabled", enabled)
    onKeypadChanged(device.copy(tamperEnabled = enabled))
}

/**
 * Works like the proximity helper, but for the RF supervision flag and the "rfSupervisionEnabled"
 * key.
 */
private fun updateRfSupervisionEnabled(
    model: AlarmDeviceSettingsViewModel,
    onKeypadChanged: (AlarmDevice) -> Unit,
    device: AlarmKeypad,
    enabled: Boolean
) {
    model.updatedProperties.addProperty("rfSupervisionEnabled", enabled)
    onKeypadChanged(device.copy(rfSupervisionEnabled = enabled))
}

@Composable
private fun DeviceUtilities(
    onTestClick: () -> Unit,
    onDisconnectClick: () -> Unit,
) {
    // Both rows are tap-only, with no value or subtitle; each only forwards its callback.
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.utilities))

        PelneTroListItem(
            title = stringResource(id = R.string.setup_keypad_assign_location),
            onClick = onTestClick
        )

        PelneTroListItem(
            title = stringResource(id = R.string.setup_keypad_duplicate),
            onClick = onDisconnectClick
        )
    }
}

/**
 * The caller passes onLocationClick as onLocation, so the location row triggers that callback.
 */
@Composable
private fun DeviceInformation(
    device: AlarmKeypad,
    onLocation: () -> Unit,
    onFirmwareUpdateClick: () -> Unit,
    onUserManualClick: () -> Unit,
    onSupportClick: () -> Unit,
    batteryStatusStyle: Pair<Int, Int>
) {
    Column {
        PelneTroSectionHeader(title = stringResource(id = R.string.device_information))

        // The model row shows whatever deviceType.toString() returns, with no formatting or
        // resource lookup.
        PelneTroListItem(
            title = stringResource(id = R.string.model),
            value = device.deviceType.toString()
        )
        PelneTroListItem(
            title = stringResource(id = R.string.serial),
            value = device.serial
        )
        PelneTroListItem(
            title = stringResource(id = R.string.firmware_version),
            value = device.status.firmwareVersion
        )

        // A blank or whitespace-only location, such as "  ", falls back to the not_set string, so
        // the row never shows an empty subtitle.
        PelneTroListItem(
            title = stringResource(id = R.string.location),
            subtitle = device.location.takeIf { it.isNotBlank() } ?: run { stringResource(id = R.string.not_set) },
            onClick = onLocation
        )

        PelneTroVerticalSpacer28()

        // connectionQualityStringResourceId is a string resource id owned by the status object and
        // resolved here.
        PelneTroListItem(
            title = stringResource(id = R.string.connection_quality),
            value = stringResource(id = device.status.connectionQualityStringResourceId)
        )
        // Battery text and icon both come from the pair computed by the model. This composable
        // picks nothing from the keypad for this row.
        PelneTroListItem(
            title = stringResource(id = R.string.battery_status),
            value = stringResource(id = batteryStatusStyle.first),
            trailingIcon = batteryStatusStyle.second
        )
        PelneTroListItem(
            title = stringResource(id = R.string.firmware_update),
            onClick = onFirmwareUpdateClick
        )
        // The user manual and support rows share the same icon and differ only in title and
        // callback.
        PelneTroCompactItem(
            title = stringResource(id = R.string.view_user_manual),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = onUserManualClick
        )
        PelneTroCompactItem(
            title = stringResource(id = R.string.support),
            icon = Icons.SQUARE_ARROW_UP.resId,
            onClick = onSupportClick
        )
        // Adds blank space after the last row inside the scrolling column.
        PelneTroVerticalSpacer96()
    }
}
