/*
 * Builds the alarm hub's settings page and the hub's schedules flow in Compose. The page is a
 * scrolling column of sections spaced evenly apart: alarm settings, an optional camera-integration
 * section, and device details. Some rows navigate the passed controller by route name, and the
 * others call back to the caller with the hub, the security areas or a volume option. The camera
 * row both reads and forwards the shared recording-enabled state, so the row's label and the
 * launched screen start from the same value. AlarmSchedulesScreen wraps a nested schedules nav
 * host, passing a time picked outside the host in and sending time-picker requests out.
 */
package com.brabefen.luna.alarms.deviceSettings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.alarms.AlarmCmsContent.AlarmCmsLauncher
import com.brabefen.luna.alarms.AlarmCmsContent.CmsType
import com.brabefen.luna.alarms.VolumeOption
import com.brabefen.luna.alarms.deviceSettings.schedules.AlarmSchedulesNavHost
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.model.SecurityArea
import com.brabefen.luna.alarms.model.UserHouse
import com.brabefen.luna.sharedUseCases.integrations.IntegrationActionType
import com.brabefen.luna.sharedUseCases.integrations.IntegrationEventType
import com.brabefen.luna.sharedUseCases.integrations.Utils
import com.brabefen.luna.alarms.data.dto.IntegrationsDto
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import androidx.navigation.compose.rememberNavController
import java.time.LocalTime
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow

/**
 * The hub's settings page: its modes, schedules and geofence reminders, its notifications, its
 * camera integration and its firmware. Modes and schedules are routes of [controller]; the rest
 * leave through the fragment's callbacks.
 */
@Composable
fun AlarmHubSettingsScreen(
    hub: AlarmHub,
    securityAreas: List<SecurityArea>,
    users: ViewModelResult<List<UserHouse>>,
    firmwareUpdateAvailable: Boolean,
    defaultStatusBarColor: Int,
    isAlarmConnectedToCam: MutableState<Boolean>,
    isEventHappeningRecordCameraEnabled: MutableState<Boolean>,
    onDisconnectedIntegration: MutableStateFlow<IntegrationsDto?>,
    onChangeSavedSuccess: SharedFlow<Boolean>,
    controller: NavHostController,
    onBackClicked: () -> Unit,
    onFirmwareClicked: (AlarmHub) -> Unit,
    onFactoryResetClicked: () -> Unit,
    goToVolumeSettings: (VolumeOption) -> Unit,
    navigateToNetworkSettings: () -> Unit,
    navigateToEditAlarmHubLocation: () -> Unit,
    onGeoFenceClicked: (AlarmHub, List<SecurityArea>) -> Unit,
    openNotificationSettings: () -> Unit,
) {
    // Captured here because the camera row's click handler runs outside composition and needs a
    // context to start an activity.
    val context = LocalContext.current
    MainTheme {
        Scaffold(
            topBar = { AlarmHubSettingsTopBarContent(onBackClicked) },
        ) { padding ->
            Column(
                modifier = Modifier
                    .padding(padding)
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(MainTheme.dimens.spacing28),
            ) {
                Column {
                    PelneTroSectionHeader(title = stringResource(R.string.alarm_settings))
                    PelneTroListItem(
                        title = stringResource(R.string.alarm_modes_title),
                        subtitle = stringResource(R.string.alarm_modes_description),
                        onClick = { controller.navigate(AlarmHubSettingsFragment.Routes.ModeSettings.name) },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.schedules),
                        onClick = { controller.navigate(AlarmHubSettingsFragment.Routes.AlarmSchedules.name) },
                    )
                    // Passes the hub together with the full list of security areas, so the
                    // geofence screen needs nothing further from this page.
                    PelneTroListItem(
                        title = stringResource(R.string.geofence_configure),
                        onClick = { onGeoFenceClicked(hub, securityAreas) },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.notifications),
                        onClick = openNotificationSettings,
                    )
                }

                // Like the sensors' pages, the camera integration is offered only in a house with a camera.
                if (Utils.hasCameraInHouse(hub.houseId)) {
                    Column {
                        PelneTroSectionHeader(
                            title = stringResource(R.string.integration_devices_title),
                            description = stringResource(R.string.alarm_integrations_desc),
                        )
                        PelneTroListItem(
                            text = stringResource(R.string.amod_config_integrations_change_desc),
                            trailingText = if (isEventHappeningRecordCameraEnabled.value) stringResource(R.string.on) else "",
                            onClick = {
                                AlarmDeviceSettingsActivity.launchConnectToCameraActivity(
                                    context,
                                    isEventHappeningRecordCameraEnabled.value,
                                    IntegrationEventType.ALARM_SYSTEM_TAMPERED,
                                    IntegrationActionType.COMMAND_DOORBELL_CAMERA_START_RECORDING,
                                    hub.ID,
                                    hub.houseId,
                                    hub.ID,
                                )
                            },
                        )
                    }
                }

                Column {
                    PelneTroSectionHeader(title = stringResource(R.string.settings_section_device_title))
                    PelneTroListItem(
                        title = stringResource(R.string.firmware_version),
                        subtitle = hub.status.hubFirmwareVersion,
                        trailingTitle = if (firmwareUpdateAvailable) stringResource(R.string.generic_firmware_update_available) else null,
                        onClick = { onFirmwareClicked(hub) },
                    )
                    PelneTroListItem(
                        title = stringResource(R.string.alarm_network_settings_title),
                        onClick = navigateToNetworkSettings,
                    )
                    // One row is shown for each VolumeOption entry, in declaration order. Each
                    // row's title comes from volumeTitle, the same helper the volume page uses, so
                    // the two titles always agree.
                    VolumeOption.entries.forEach { option ->
                        PelneTroListItem(title = stringResource(volumeTitle(option)), onClick = { goToVolumeSettings(option) })
                    }
                }
            }
        }
    }
}

/**
 * Kept separate so the Scaffold's top bar slot only has to forward the back callback.
 */
@Composable
internal fun AlarmHubSettingsTopBarContent(onBack: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(R.string.alarm_hub),
        navIcon = Icons.ARROW_LEFT.resId,
        onNavClick = onBack,
    )
}

/**
 * The hub's schedules flow; [onTimeClicked] opens the time picker, whose pick comes back as
 * [selectedTime].
 */
@Composable
fun AlarmSchedulesScreen(
    hub: AlarmHub,
    securityAreas: List<SecurityArea>,
    selectedTime: LocalTime,
    onBackClicked: () -> Unit,
    onTimeClicked: (LocalTime) -> Unit,
) {
    val context = LocalContext.current
    // rememberNavController creates a second controller here, kept across recompositions and
    // separate from the hub page's controller. As a result, back steps inside the schedules flow
    // do not touch the outer routes.
    AlarmSchedulesNavHost(
        controller = rememberNavController(),
        pickedTime = selectedTime,
        onGetHelpButton = { AlarmCmsLauncher.launchCmsContent(context, hub.serial, CmsType.HOW_TO_USE) },
        onShowTimePicker = onTimeClicked,
        securityAreas = securityAreas,
        onNavigateBack = onBackClicked,
        alarmHub = hub,
    )
}
