/*
 * Draws a smoke sensor's settings page and reports user actions through the callbacks it is given,
 * so navigation and device updates stay with the caller. Its only direct view model use is writing
 * a changed setting into updatedProperties before updateDevice receives the modified copy. Two
 * remembered flags drive the saved and failed banners. A coroutine started with the composition
 * sets them from each value of state, and each banner's own dismissal writes its flag back. The
 * banners sit in a Box after the Scaffold, so they are drawn over the page content.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.SmokeSensor
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.banner.PelneTroNegativeBanner
import com.pelnetro.design.composables.banner.PelneTroPositiveBanner
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow

/**
 * Settings of one smoke sensor, in the sections of the other sensors' settings: name, notifications,
 * integrations, utilities and information. A changed setting is recorded in the view model's updatedProperties
 * and handed up as an updated copy; each save result ([state]) shows a banner. The camera row shows
 * [isConnectedToCamera], which the fragment reads again whenever the integrations change.
 */
@Composable
fun SmokeSensorSettingsScreen(
    viewModel: AlarmDeviceSettingsViewModel,
    smokeSensor: SmokeSensor,
    isConnectedToCamera: Boolean,
    statusBarColor: Int,
    disconnectedIntegration: Flow<IntegrationsDto?>,
    navigateToEditLocation: () -> Unit,
    navigateToEditName: () -> Unit,
    navigateToDisconnectDevice: () -> Unit,
    navigateBack: () -> Unit,
    launchTestActivity: () -> Unit,
    launchConnectToCamera: () -> Unit,
    updateDevice: (AlarmDevice) -> Unit,
    openDeviceDetails: () -> Unit,
    openTroubleshooter: () -> Unit,
    state: SharedFlow<Boolean>,
) {
    // Remembered, so the flags survive recomposition; both stay hidden until state emits.
    var savedBannerShown by remember { mutableStateOf(false) }
    var failedBannerShown by remember { mutableStateOf(false) }

    // Keyed on Unit, so the collection starts once when the screen enters composition and is
    // cancelled when it leaves; a change of parameters does not restart it.
    LaunchedEffect(Unit) {
        // Each value shows one banner and hides the other: true shows the saved banner and hides
        // the failed one, and false does the reverse. A second true while the saved banner is
        // already visible leaves it as it is.
        state.collect { saved ->
            savedBannerShown = saved
            failedBannerShown = !saved
        }
    }

    MainTheme {
        Surface {
            // Box stacks its children, so the banners declared after the Scaffold overlay it.
            Box {
                Scaffold(
                    topBar = {
                        PelneTroTopBar(
                            title = stringResource(R.string.settings_device_settings_title),
                            navIcon = Icons.ARROW_LEFT.resId,
                            onNavClick = navigateBack
                        )
                    },
                    content = { padding ->
                        Column(modifier = Modifier.padding(padding).verticalScroll(rememberScrollState())) {
                            PelneTroSectionHeader(title = stringResource(R.string.device_name_title))
                            // Read-only, so typing changes nothing; the name is edited only on the
                            // screen reached through the pencil icon.
                            PelneTroInputField(
                                modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
                                value = smokeSensor.name,
                                onValueChange = {},
                                readOnly = true,
                                trailingIcon = Icons.PENCIL,
                                onTrailingIconClick = navigateToEditName
                            )

                            PelneTroSectionHeader(title = stringResource(R.string.notification_title))
                            // The switch shows smokeSensor.rfSupervisionEnabled, so it changes
                            // visibly only after the caller passes in an updated sensor. The
                            // property is written to updatedProperties before updateDevice is
                            // called with the copy.
                            PelneTroSwitchItem(
                                title = stringResource(R.string.manage_devices_notification_rf_title),
                                description = stringResource(R.string.manage_devices_notification_rf_description),
                                checked = smokeSensor.rfSupervisionEnabled,
                                onCheckedChange = { checked ->
                                    viewModel.updatedProperties.addProperty("rfSupervisionEnabled", checked)
                                    updateDevice(smokeSensor.copy(rfSupervisionEnabled = checked))
                                }
                            )

                            PelneTroSectionHeader(title = stringResource(R.string.integration_devices_title))
                            // Shows the on label only when isConnectedToCamera is true and an
                            // empty trailing text otherwise; a tap launches the camera connection
                            // flow in both cases.
                            PelneTroListItem(
                                text = stringResource(R.string.amod_config_integrations_change_desc),
                                trailingText = if (isConnectedToCamera) stringResource(R.string.on) else "",
                                onClick = launchConnectToCamera
                            )

                            PelneTroSectionHeader(title = stringResource(R.string.sensor_settings_section_utilities))
                            // A tap launches the test activity through the caller.
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_configuration_find_my_device),
                                onClick = launchTestActivity
                            )
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_configuration_identify_device),
                                onClick = openTroubleshooter
                            )

                            PelneTroSectionHeader(title = stringResource(R.string.sensor_section_information_title))
                            // The model row shows the toString output of deviceType rather than a
                            // localized string.
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_information_model),
                                trailingText = smokeSensor.deviceType.toString()
                            )
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_information_serial),
                                trailingText = smokeSensor.serial
                            )
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_information_firmware_version),
                                trailingText = smokeSensor.status.firmwareVersion
                            )
                            // A blank location, including one made only of spaces, shows the
                            // no-location text; a tap opens the location editor.
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_information_location),
                                secondaryText = smokeSensor.location.ifBlank { stringResource(R.string.device_no_location) },
                                onClick = navigateToEditLocation
                            )
                            // connectionQualityStringResourceId is resolved here with
                            // stringResource, so it must name an existing string resource.
                            PelneTroListItem(
                                text = stringResource(R.string.sensor_information_connection_quality),
                                trailingText = stringResource(smokeSensor.status.connectionQualityStringResourceId)
                            )
                            PelneTroListItem(
                                text = stringResource(R.string.camera_setting_section_header),
                                onClick = openDeviceDetails
                            )
                            // This row navigates to the disconnect device flow.
                            PelneTroCompactItem(
                                text = stringResource(R.string.status),
                                icon = Icons.SQUARE_ARROW_UP.resId,
                                onClick = navigateToDisconnectDevice
                            )
                        }
                    }
                )
                // The banner is given the status bar color, converted from its int value with
                // Color. onDismiss stores whatever visibility the banner reports, so a close
                // reported as false hides it and a later true from state can show it again.
                PelneTroPositiveBanner(
                    message = stringResource(R.string.confirmation_settings_saved),
                    visible = savedBannerShown,
                    color = Color(statusBarColor),
                    closable = true,
                    onDismiss = { savedBannerShown = it }
                )
                // Wired like the saved banner, but driven by failedBannerShown, which is set when
                // state emits false.
                PelneTroNegativeBanner(
                    message = stringResource(R.string.alert_unsaved_changes_title),
                    visible = failedBannerShown,
                    color = Color(statusBarColor),
                    closable = true,
                    onDismiss = { failedBannerShown = it }
                )
            }
        }
    }
}
