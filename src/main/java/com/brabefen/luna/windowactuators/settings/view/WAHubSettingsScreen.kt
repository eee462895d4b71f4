/*
 * Renders the settings screen for one window actuator hub. WAHubSettingsScreen obtains a
 * WAHubSettingsViewModel, asks it once for the hub's settings, and passes its collected view state
 * into Content along with one callback per row. Content copies each successful HubSettingsData
 * into local Compose state and then asks a second view model to check for firmware updates. It
 * draws the name, notification, device management, info and help sections from that local state.
 * Taps either navigate by building route strings on the NavController, or ask the view model for
 * an intent, which comes back later as a WebPageIntent state and is handed to onIntent.
 */
package com.brabefen.luna.windowactuators.settings.view

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.encodeBase64Url
import com.brabefen.luna.utils.navigateUpOrAction
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.HubType
import com.brabefen.luna.windowactuators.model.WindowActuatorNotificationEvent
import com.brabefen.luna.windowactuators.model.settings.WAHubSettingsException
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.settings.viewmodel.WAHubSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WANetworkAndFirmwareSettingsViewModel
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroVerticalSpacer24
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.composables.listItem.PelneTroSwitchItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * Module-level logger used by Content's two effects; it only records state transitions and
 * failures and drives no UI.
 */
private val logger = LoggerFactory.getLogger("WAHubSettingsScreen")

/**
 * Every parameter has a default, so the preview can call this with no arguments. deviceId keys the
 * settings fetch, the notification calls and the firmware check. onBack is passed as the fallback
 * action to navigateUpOrAction, and onIntent receives the web page intents the view model builds.
 */
@Composable
fun WAHubSettingsScreen(
    controller: NavController = rememberNavController(),
    deviceId: String = "",
    deviceName: String = "",
    onBack: () -> Unit = {},
    onAction: () -> Unit = {},
    onIntent: (Intent) -> Unit = {},
) {
    // hiltViewModel returns the instance scoped to the nearest ViewModelStoreOwner, so
    // recompositions reuse the same view model and its state.
    val viewModel: WAHubSettingsViewModel = hiltViewModel()
    // Kept as a State rather than unwrapped with by, so intentResult.value is read inside the
    // Scaffold lambda and each new view state recomposes Content with the latest result.
    val intentResult = viewModel.viewState.collectAsState()

    // Keyed on Unit, so the fetch runs once when the screen enters composition. A later change to
    // deviceId or deviceName starts no new fetch.
    LaunchedEffect(Unit) {
        viewModel.getWindowActuatorHubSettings(deviceId, deviceName)
    }

    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            // Content must apply the innerPadding from Scaffold, or its first rows would be drawn
            // under the top bar.
            Scaffold(
                topBar = {
                    SettingTopBar { controller.navigateUpOrAction { onBack() } }
                }
            ) { innerPadding: PaddingValues ->
                Content(
                    modifier = Modifier.padding(innerPadding),
                    deviceId = deviceId,
                    onHubName = {
                        navigateToDeviceName(
                            controller = controller,
                            deviceId = deviceName,
                            originalName = it
                        )
                    },
                    onLocation = { locationId: String?, locationName: String? ->
                        navigateToLocation(
                            controller = controller,
                            deviceId = deviceName,
                            locationId = locationId,
                            locationName = locationName
                        )
                    },
                    viewModelResult = intentResult.value,
                    onNetworkSettings = {
                        navigateToNetworkSettings(
                            controller = controller,
                            deviceId = deviceName
                        )
                    },
                    onWebpageOpened = { onWebpageOpened(onIntent, viewModel, it) },
                    onInstallationGuide = { onInstallationGuideClick(viewModel) },
                    onTroubleshooting = { onTroubleshootingClick(viewModel) },
                    onAction = onAction,
                    onFactoryReset = {
                        navigateToFactoryReset(controller = controller, deviceId = deviceName)
                    },
                    onFirmwareVersion = {
                        navigateToFirmwareVersion(controller = controller, deviceId = deviceName)
                    },
                    onOfflineChange = { enabled ->
                        enableOfflineNotifications(
                            viewModel,
                            deviceId,
                            deviceName,
                            enabled
                        )
                    },
                    onObstructionChange = { enabled ->
                        enableObstructionNotifications(
                            viewModel,
                            deviceId,
                            deviceName,
                            enabled
                        )
                    },
                    onOmniHubOfflineChange = { enabled ->
                        enableSystemNotifications(
                            viewModel,
                            deviceId,
                            deviceName,
                            enabled
                        )
                    }
                )
            }
        }
    }
}


/**
 * Builds the name-edit route with the id and the server string of WINDOW_ACTUATOR_HUB as path
 * segments. The current name goes into the wa_device_name_base64 query value in base64url form, so
 * spaces, slashes or ampersands in a name cannot split the route.
 */
private fun navigateToDeviceName(
    controller: NavController,
    deviceId: String,
    originalName: String
) {
    controller.navigate(
        "DEVICE_NAME_SETTINGS/$deviceId/${AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)}" +
            "?wa_device_name_base64=${originalName.encodeBase64Url()}"
    )
}
/**
 * Keeps a local mirror of the view model's data. Each field starts at a default (empty settings,
 * every switch off, no OTA flags) and changes only when a HubSettingsData or OtaAvailability
 * success arrives or the user toggles a switch, so until the first load the screen renders those
 * defaults.
 */
@Composable
private fun Content(
    modifier: Modifier,
    deviceId: String,
    onHubName: (hubName: String) -> Unit,
    onLocation: (locationId: String?, locationName: String?) -> Unit,
    viewModelResult: ViewModelResult<WAHubSettingsViewModel.ViewState>,
    onNetworkSettings: () -> Unit,
    onWebpageOpened: (Intent) -> Unit,
    onInstallationGuide: () -> Unit,
    onTroubleshooting: () -> Unit,
    onAction: () -> Unit,
    onFactoryReset: () -> Unit,
    onFirmwareVersion: () -> Unit,
    onOfflineChange: (Boolean) -> Unit,
    onObstructionChange: (Boolean) -> Unit,
    onOmniHubOfflineChange: (Boolean) -> Unit
) {
    // Starts as an empty WindowActuatorHubSettings so the name, serial number and location reads
    // below have an object to read before the first load.
    val hubSettings = remember { mutableStateOf(WindowActuatorHubSettings()) }
    // The switch handlers set these before calling the view model, so a switch moves at once. The
    // Failure branch later inverts them to undo a rejected change.
    var offlineEnabled = remember { mutableStateOf(false) }
    var obstructionEnabled = remember { mutableStateOf(false) }

    // Holds the isOtaAvailable and isOtaUpgrading state. It is asked to check for updates only
    // after hub settings arrive, so the firmware flags stay false until then.
    val windowActuatorViewModel = hiltViewModel<WANetworkAndFirmwareSettingsViewModel>()
    val firmwareViewModelState = windowActuatorViewModel.viewState.collectAsState()

    var isOtaAvailable = remember { mutableStateOf(false) }
    var isOtaUpgrading = remember { mutableStateOf(false) }
    // Visibility flags for the notification switches, copied from the view state. Both default to
    // false, so the switches stay hidden until the settings load.
    var showWaInOmniHubNotification = remember { mutableStateOf(false) }
    var showOmniHubOfflineNotification = remember { mutableStateOf(false) }
    // Checked state of the OmniHub offline switch. The Failure branch has no case for it, so it
    // keeps whatever value the user set.
    var deviceOmniHubOfflineNotificationsEnabled = remember { mutableStateOf(false) }
    // derivedStateOf reads hubSettings.value, so isOmniHub is recomputed whenever a new settings
    // object is assigned. When hubCapabilities is null, getHubType receives null.
    val isOmniHub by
    remember { derivedStateOf { HubType.getHubType(hubSettings.value.hubCapabilities?.type) == HubType.OMNI } }

    // Keyed on viewModelResult, so the effect restarts for each new result object. If an equal
    // value is emitted again, it does not run again.
    LaunchedEffect(viewModelResult) {
        when (viewModelResult) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> {
                when (viewModelResult.value) {
                    is WAHubSettingsViewModel.ViewState.HubSettingsData -> {
                        // All local fields are overwritten from the same HubSettingsData, so a new
                        // load replaces the whole settings object, including its hubName.
                        hubSettings.value =
                            viewModelResult.value.hubSettings
                        offlineEnabled.value =
                            viewModelResult.value.deviceOfflineNotificationsEnabled
                        obstructionEnabled.value =
                            viewModelResult.value.obstructionDetectionNotificationsEnabled
                        showWaInOmniHubNotification.value =
                            viewModelResult.value.showWaInOmniHubNotification
                        showOmniHubOfflineNotification.value =
                            viewModelResult.value.showOmniHubOfflineNotification
                        deviceOmniHubOfflineNotificationsEnabled.value =
                            viewModelResult.value.omniHubOfflineNotificationEnable
                        // Started here rather than at screen start, so the firmware check runs
                        // again each time a fresh HubSettingsData arrives. It receives deviceId.
                        windowActuatorViewModel.checkingForUpdates(deviceId)
                    }
                    is WAHubSettingsViewModel.ViewState.WebPageIntent -> {
                        // Hands the intent up to the screen, whose onWebpageOpened delivers it and
                        // then calls hasShownWebpage on the view model.
                        onWebpageOpened(viewModelResult.value.intent)
                    }
                    is WAHubSettingsViewModel.ViewState.OfflineNotificationSuccess,
                    is WAHubSettingsViewModel.ViewState.ObstructionDetectionNotificationSuccess -> {
                        logger.debug("Notification is  success")
                    }

                    else -> logger.debug("Types that do not need to be processed")
                }
            }
            is ViewModelResult.Failure -> {
                // The error's cause, not the error itself, decides which switch to undo. Causes of
                // any other type are only logged.
                logger.error("view model fail ${viewModelResult.error}")

                // Revert the switch whose notification update failed
                when (viewModelResult.error.cause) {
                    is WAHubSettingsException.OfflineNotificationException -> {
                        // Inverting works because the switch handler has already flipped the
                        // value. For example, a tap moves the switch from on to off, and a failure
                        // flips it back to on.
                        offlineEnabled.value = !offlineEnabled.value
                    }
                    is WAHubSettingsException.ObstructionDetectionNotificationException -> {
                        obstructionEnabled.value = !obstructionEnabled.value
                    }
                }
            }
        }
    }

    // Keyed on the firmware state value, so each new OtaAvailability result updates both flags
    // together. Other successes and all failures leave the flags as they were.
    LaunchedEffect(firmwareViewModelState.value) {
        when (val it = firmwareViewModelState.value) {
            is ViewModelResult.Processing -> logger.debug("Processing for firmware states")
            is ViewModelResult.Success ->
                when (it.value) {
                    is WANetworkAndFirmwareSettingsViewModel.ViewState.OtaAvailability -> {
                        isOtaAvailable.value = it.value.otaAvailable
                        isOtaUpgrading.value = it.value.otaUpgrading
                    }
                    else -> logger.debug("Types that do not need to be processed")
                }
            is ViewModelResult.Failure -> logger.error("view model fail for firmware states ${it.error}")
        }
    }


    // verticalScroll lets the sections scroll when they are taller than the padded area that
    // fillMaxSize fills.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
    ) {
        PelneTroSectionHeader(
            text = stringResource(id = R.string.module_settings_window_actuator_hub_sections_hub_name_header)
        )
        // The pencil icon passes the hubName currently held in hubSettings to onHubName, which
        // opens the name-edit route with it.
        PelneTroInputField(
            modifier = Modifier.padding(
                horizontal = MainTheme.dimens.spacing16,
                vertical = 0.dp
            ),
            value = hubSettings.value.hubName,
            onValueChange = { hubSettings.value.hubName = it },
            trailingIcon = Icons.PENCIL,
            enabled = true,
            onTrailingIconClick = { onHubName(hubSettings.value.hubName) }
        )

        PelneTroVerticalSpacer28()

        PelneTroSectionHeader(text = stringResource(id = R.string.generic_notifications))

        // Shown only when the view state asks for it. A toggle updates the switch first, then
        // reaches enableSystemNotifications, which sends both ONLINE and OFFLINE events for the
        // WINDOW_ACTUATOR_SYSTEM device type.
        if (showOmniHubOfflineNotification.value) {
            PelneTroSwitchItem(
                title = stringResource(R.string.window_actuator_omnihub_offline_notification),
                description = stringResource(
                    R.string.window_actuator_omnihub_offline_notification_description
                ),
                checked = deviceOmniHubOfflineNotificationsEnabled.value,
                onCheckedChange = { enabled ->
                    deviceOmniHubOfflineNotificationsEnabled.value = enabled
                    onOmniHubOfflineChange(enabled)
                },
            )
        }

        // One flag controls both the offline switch and the obstruction switch, so they appear
        // together or not at all.
        if (showWaInOmniHubNotification.value) {
            PelneTroSwitchItem(
                title = stringResource(
                    id = R.string.module_settings_window_actuator_hub_sections_notifications_offline_title
                ),
                description = stringResource(
                    id = R.string.module_settings_window_actuator_hub_sections_notifications_offline_description
                ),
                checked = offlineEnabled.value,
                onCheckedChange = { enabled ->
                    offlineEnabled.value = enabled
                    onOfflineChange(enabled)
                },
            )

            PelneTroSwitchItem(
                title = stringResource(
                    id = R.string.module_settings_window_actuator_hub_sections_notifications_OBSTRUCTION_title
                ),
                description = stringResource(
                    id = R.string.module_settings_window_actuator_hub_sections_notifications_OBSTRUCTION_description
                ),
                checked = obstructionEnabled.value,
                onCheckedChange = { enabled ->
                    obstructionEnabled.value = enabled
                    onObstructionChange(enabled)
                },
            )
        }

        PelneTroVerticalSpacer28()
        PelneTroSectionHeader(text = stringResource(id = R.string.module_settings_device_management_header))

        PelneTroCompactItem(
            title = stringResource(
                id = R.string.generic_network_and_firmware_upgrade
            ),
            onClick = onNetworkSettings
        )

        // Advanced options appear only when the hub type resolves to HubType.OMNI. The tap goes
        // straight to the onAction the screen's caller supplied.
        if (isOmniHub) {
            PelneTroCompactItem(
                title = stringResource(
                    id = R.string.module_settings_button_show_advanced_options
                ),
                onClick = onAction
            )
        }

        PelneTroCompactItem(
            title = stringResource(id = R.string.module_settings_device_management_factory_reset),
            onClick = onFactoryReset
        )

        PelneTroVerticalSpacer24()
        PelneTroSectionHeader(text = stringResource(id = R.string.generic_info))

        // The model row shows a fixed string resource, not a value read from hubSettings.
        PelneTroCompactItem(
            title = stringResource(id = R.string.generic_model),
            subtitle = stringResource(id = R.string.generic_double_question_mark)
        )

        // The serial number comes from the loaded settings, so it shows the empty object's value
        // until the first HubSettingsData arrives.
        PelneTroCompactItem(
            title = stringResource(id = R.string.generic_serial_number),
            subtitle = hubSettings.value.serialNumber
        )

        // Firmware version item
        FirmwareVersionItem(
            isOtaAvailable = isOtaAvailable.value,
            isOtaUpgrading = isOtaUpgrading.value,
            onClick = {
                onFirmwareVersion()
            }
        )
        // Location Item
        val locationName =
            hubSettings.value.location?.locationName
                ?: stringResource(id = R.string.module_settings_add_location_default_title)

        // The row shows the location name, or a default title when no location is set. The tap
        // passes both id and name, and navigateToLocation picks the route from the id alone.
        PelneTroListItem(
            title = stringResource(id = R.string.generic_location),
            description = locationName,
            onClick = {
                onLocation(hubSettings.value.location?.locationId, hubSettings.value.location?.locationName)
            }
        )

        PelneTroVerticalSpacer28()

        // Both help rows only ask the view model for an intent. Nothing opens until the resulting
        // WebPageIntent state reaches Content's effect and is forwarded to onIntent.
        PelneTroCompactItem(
            title = stringResource(id = R.string.generic_installation_guide),
            onClick = {
                onInstallationGuide()
            }
        )

        PelneTroCompactItem(
            title = stringResource(id = R.string.generic_troubleshooting),
            leadIconResId = Icons.SQUARE_ARROW_UP.resId,
            onClick = {
                onTroubleshooting()
            }
        )
        PelneTroVerticalSpacer96()
    }
}

/**
 * Upgrading takes priority over availability. With both flags true, the subtitle shows the
 * upgrading text and the row gets a null onClick. With both flags false, the subtitle is an empty
 * string and the row stays clickable.
 */
@Composable
private fun FirmwareVersionItem(
    isOtaAvailable: Boolean,
    isOtaUpgrading: Boolean,
    onClick: () -> Unit
) {
    PelneTroCompactItem(
        title = stringResource(id = R.string.generic_firmware_version),
        subtitle = when {
            isOtaUpgrading -> stringResource(id = R.string.generic_upgrading_firmware)
            isOtaAvailable -> stringResource(id = R.string.generic_firmware_update_available)
            else -> ""
        },
        onClick = if (!isOtaUpgrading) onClick else null
    )
}

/**
 * Called from Content's effect for each WebPageIntent. It delivers the intent to the screen's
 * onIntent first, and only then notifies the view model through hasShownWebpage.
 */
private fun onWebpageOpened(
    onIntent: (Intent) -> Unit,
    viewModel: WAHubSettingsViewModel,
    intent: Intent
) {
    onIntent(intent)
    viewModel.hasShownWebpage()
}

/**
 * These two wrappers only trigger the view model's intent builders. Their result arrives
 * asynchronously through viewState, not as a return value.
 */
private fun onInstallationGuideClick(viewModel: WAHubSettingsViewModel) {
    viewModel.getInstallationGuideIntent()
}

private fun onTroubleshootingClick(viewModel: WAHubSettingsViewModel) {
    viewModel.getTroubleshootingIntent()
}

/**
 * The back arrow calls navigateUp, which WAHubSettingsScreen wires to navigateUpOrAction with
 * onBack as the action.
 */
@Composable
private fun SettingTopBar(navigateUp: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(id = R.string.generic_about),
        navIcon = Icons.ARROW_LEFT.resId,
        onIconClick = navigateUp,
    )
}

/**
 * Uses every default, so the screen loads with an empty deviceId and deviceName and a freshly
 * remembered NavController.
 */
@Preview
@Composable
fun WAHubSettingsScreenPreview() {
    WAHubSettingsScreen()
}

/**
 * Unlike the other routes here, the factory reset route carries only the id, with no device type
 * segment.
 */
private fun navigateToFactoryReset(
    controller: NavController,
    deviceId: String
) {
    controller.navigate("FACTORY_RESET/$deviceId")
}

/**
 * Uses the same id and hub type path shape as the network and location routes.
 */
private fun navigateToFirmwareVersion(
    controller: NavController,
    deviceId: String
) {
    controller.navigate(
        "FIRMWARE_VERSION/$deviceId/${AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)}"
    )
}

/**
 * The three enable helpers differ only in device type and events. The offline and obstruction
 * helpers use WINDOW_ACTUATOR_HUB with one event each, while the system helper uses
 * WINDOW_ACTUATOR_SYSTEM and passes both ONLINE and OFFLINE.
 */
private fun enableOfflineNotifications(
    viewModel: WAHubSettingsViewModel,
    deviceId: String,
    deviceName: String,
    offlineEnabled: Boolean
) {
    viewModel.enableWindowActuatorHubNotifications(
        deviceId,
        deviceName,
        offlineEnabled,
        AAEDeviceType.WINDOW_ACTUATOR_HUB,
        WindowActuatorNotificationEvent.OFFLINE
    )
}

/**
 * Content recognises a failure of this call by an ObstructionDetectionNotificationException cause
 * and flips obstructionEnabled back.
 */
private fun enableObstructionNotifications(
    viewModel: WAHubSettingsViewModel,
    deviceId: String,
    deviceName: String,
    obstructionEnabled: Boolean
) {
    viewModel.enableWindowActuatorHubNotifications(
        deviceId,
        deviceName,
        obstructionEnabled,
        AAEDeviceType.WINDOW_ACTUATOR_HUB,
        WindowActuatorNotificationEvent.OBSTRUCTION_DETECTED
    )
}

private fun enableSystemNotifications(
    viewModel: WAHubSettingsViewModel,
    deviceId: String,
    deviceName: String,
    omniHubOfflineEnabled: Boolean
) {
    viewModel.enableWindowActuatorHubNotifications(
        deviceId,
        deviceName,
        omniHubOfflineEnabled,
        AAEDeviceType.WINDOW_ACTUATOR_SYSTEM,
        WindowActuatorNotificationEvent.ONLINE,
        WindowActuatorNotificationEvent.OFFLINE
    )
}

/**
 * A null or blank id selects the plain route. Otherwise the id is appended as is, and the name
 * goes through Uri.encode; for example, Kitchen & Bath becomes Kitchen%20%26%20Bath, so the
 * ampersand cannot start a new query parameter.
 */
private fun navigateToLocation(
    controller: NavController,
    deviceId: String,
    locationId: String?,
    locationName: String?
) {
    if (locationId.isNullOrBlank()) {
        controller.navigate(
            "DEVICE_LOCATION/$deviceId/${AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)}"
        )
    } else {
        controller.navigate(
            "DEVICE_LOCATION/$deviceId/${AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)}" +
                "?wa_location_id=$locationId&wa_location_name=${Uri.encode(locationName)}"
        )
    }
}
/**
 * Builds the route for the combined network and firmware upgrade screen, with the id and hub type
 * as path segments.
 */
private fun navigateToNetworkSettings(
    controller: NavController,
    deviceId: String
) {
    controller.navigate(
        "NETWORK_SETTINGS/$deviceId/${AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_HUB)}"
    )
}
