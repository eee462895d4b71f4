/*
 * Shows the settings screen for a window actuator remote in Jetpack Compose and turns its taps
 * into navigation routes or outgoing intents. WARemoteSettingsScreen asks
 * WARemoteSettingsViewModel to load the settings once and collects its view state. Content copies
 * each successful data state into a local mutable settings object that every row reads. Row taps
 * run lambdas built in the screen, which make route strings from remoteId and the remote's server
 * device-type string. Web-page intents from the remote model go out through onIntent, and the
 * device settings model is reset when the screen leaves composition.
 */
package com.brabefen.luna.windowactuators.settings.view

import android.content.Context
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
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.utils.encodeBase64Url
import com.brabefen.luna.utils.navigateUpOrAction
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.model.WindowActuatorBatteryInfo
import com.brabefen.luna.windowactuators.model.WindowActuatorBatteryState
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.brabefen.luna.windowactuators.settings.viewmodel.WARemoteSettingsViewModel
import com.pelnetro.design.composables.PelneTroInputField
import com.pelnetro.design.composables.PelneTroSectionHeader
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.PelneTroVerticalSpacer96
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A single file-level logger that records view model progress and failures, ignored view states
 * and the screen leaving composition.
 */
private val logger: Logger = LoggerFactory.getLogger("WARemoteSettingsScreen")

/**
 * Holds two view models: the device model comes from a Hilt factory through creationCallback, and
 * the remote model comes from a plain hiltViewModel call. Every navigation lambda puts remoteId,
 * not deviceId, in the route path, followed by the server string for WINDOW_ACTUATOR_REMOTE. The
 * back arrow and the web-page flow are passed through to the caller's onBack and onIntent.
 */
@Composable
internal fun WARemoteSettingsScreen(
    model: WADeviceSettingsViewModel = hiltViewModel<WADeviceSettingsViewModel, WADeviceSettingsViewModelFactory>(
        creationCallback = { factory -> factory.create() }
    ),
    controller: NavController = rememberNavController(),
    deviceId: String = "",
    remoteId: String = "",
    onBack: () -> Unit = {},
    onIntent: (Intent) -> Unit = {}
) {
    // collectAsState recomposes the screen each time either flow emits a new state, and both
    // states are then handed to Content.
    val deviceViewState by model.viewState.collectAsState()
    val remoteModel: WARemoteSettingsViewModel = hiltViewModel()
    val remoteViewState by remoteModel.viewState.collectAsState()
    // The effect is keyed on Unit, so the load runs only when the screen enters composition. Later
    // changes to deviceId or remoteId on the same instance do not reload the settings.
    LaunchedEffect(Unit) {
        remoteModel.getWindowActuatorRemoteSettings(deviceId, remoteId)
    }
    MainTheme {
        Surface(modifier = Modifier.fillMaxSize()) {
            Scaffold(
                topBar = { RemoteSettingTopBar { controller.navigateUpOrAction { onBack() } } },
                content = { paddingValues: PaddingValues ->
                    Content(
                        modifier = Modifier.padding(paddingValues),
                        deviceState = deviceViewState,
                        remoteState = remoteViewState,
                        onDisconnect = { name ->
                            controller.navigate(
                                route = "DISCONNECT_DEVICE/$remoteId/${
                                    AAEDeviceType.toServerString(
                                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE
                                    )
                                }?wa_device_name=${Uri.encode(name)}"
                            )
                        },
                        onNetworkSettings = {
                            controller.navigate(
                                route = "NETWORK_SETTINGS/$remoteId/${
                                    AAEDeviceType.toServerString(
                                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE
                                    )
                                }"
                            )
                        },
                        onFirmwareVersion = {
                            controller.navigate(
                                route = "FIRMWARE_VERSION/$remoteId/${
                                    AAEDeviceType.toServerString(
                                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE
                                    )
                                }"
                            )
                        },
                        onDeviceNameClick = { originalName ->
                            controller.navigate(
                                route = "DEVICE_NAME_SETTINGS/$remoteId/${
                                    AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_REMOTE)
                                }?wa_device_name_base64=${originalName.encodeBase64Url()}"
                            )
                        },
                        onLocationSelected = { locationId, locationName ->
                            if (locationId.isNullOrBlank()) {
                                // With a null or blank location id, the route has no query part,
                                // so the location screen opens with no preselected location.
                                controller.navigate(
                                    route = "DEVICE_LOCATION/$remoteId/${
                                        AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_REMOTE)
                                    }"
                                )
                            } else {
                                // The id is appended to the route as given and the name is URI-encoded.
                                controller.navigate(
                                    route = "DEVICE_LOCATION/$remoteId/${
                                        AAEDeviceType.toServerString(AAEDeviceType.WINDOW_ACTUATOR_REMOTE)
                                    }?wa_location_id=$locationId&wa_location_name=${Uri.encode(locationName)}"
                                )
                            }
                        },
                        onIntent = {
                            onIntent(it)
                            remoteModel.showedWebpage()
                        },
                        onInstallationGuide = { remoteModel.getInstallationGuideIntent() },
                        onTroubleshooting = { remoteModel.getTroubleshootingIntent() }
                    )
                }
            )
        }
    }
    // onDispose runs when this composable leaves composition. It logs a warning and calls reset on
    // the device settings model. It does not call reset on the remote model.
    DisposableEffect(Unit) {
        onDispose {
            logger.warn("WARemoteSettingsScreen leave composition")
            model.reset()
        }
    }
}

/**
 * Renders the screen with every parameter at its default, so the ids are empty strings and the
 * navigation and intent callbacks do nothing.
 */
@Preview
@Composable
internal fun WARemoteSettingsScreenPreview() {
    WARemoteSettingsScreen()
}

/**
 * Holds the shown settings in remembered local state rather than reading them straight from the
 * view model. Edits typed into the name field therefore live only here until a new data state
 * replaces them. deviceState is received alongside remoteState, and the rows are built only from
 * settingsState.
 */
@Composable
private fun Content(
    modifier: Modifier,
    deviceState: ViewModelResult<WADeviceSettingsViewModel.ViewState>,
    remoteState: ViewModelResult<WARemoteSettingsViewModel.ViewState>,
    onDisconnect: (remoteName: String) -> Unit,
    onNetworkSettings: () -> Unit,
    onFirmwareVersion: () -> Unit,
    onDeviceNameClick: (remoteName: String) -> Unit,
    onLocationSelected: (locationId: String?, locationName: String?) -> Unit,
    onIntent: (intent: Intent) -> Unit,
    onInstallationGuide: () -> Unit,
    onTroubleshooting: () -> Unit
) {
    // Starts from a default WindowActuatorRemoteSettings, so rows show default values until the
    // first RemoteSettingsData arrives.
    val settingsState = remember { mutableStateOf(WindowActuatorRemoteSettings()) }
    // The effect restarts whenever remoteState changes by equality. Each new Success is handled
    // once per change, and Processing and Failure are only logged.
    LaunchedEffect(remoteState) {
        when (remoteState) {
            is ViewModelResult.Processing -> logger.debug("Processing")
            is ViewModelResult.Success -> remoteState.handleViewState(onIntent, settingsState)
            is ViewModelResult.Failure -> logger.error("view model fail ${remoteState.error}")
        }
    }
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
    ) {
        PelneTroSectionHeader(
            title = stringResource(R.string.remote_setting_group_information)
        )
        // The field both shows and edits settingsState.remoteName. The pencil icon passes the
        // current text, including unsaved edits, to the name screen.
        PelneTroInputField(
            modifier = Modifier.padding(horizontal = MainTheme.dimens.spacing16),
            value = settingsState.value.remoteName,
            onValueChange = {
                settingsState.value = settingsState.value.copy(remoteName = it)
            },
            trailingIcon = Icons.PENCIL,
            onTrailingIconClick = { onDeviceNameClick(settingsState.value.remoteName) }
        )

        PelneTroVerticalSpacer28()

        PelneTroSectionHeader(
            title = stringResource(R.string.generic_system_settings)
        )
        PelneTroCompactItem(
            title = stringResource(R.string.remote_setting_item_wifi_setup),
            compactChevronClick = onNetworkSettings
        )

        // Disconnect also uses the current local name. For example, "Living room" reaches the
        // route as "Living%20room" through Uri.encode.
        PelneTroCompactItem(
            title = stringResource(R.string.wa_disconnect),
            compactChevronClick = { onDisconnect(settingsState.value.remoteName) }
        )

        PelneTroVerticalSpacer28()

        PelneTroSectionHeader(
            title = stringResource(R.string.generic_general_group_information)
        )

        // The device type is shown through string interpolation, so the row shows whatever its
        // toString gives.
        PelneTroCompactItem(
            title = stringResource(R.string.generic_device_type),
            description = "${settingsState.value.aaeDeviceType}"
        )

        PelneTroCompactItem(
            title = stringResource(R.string.generic_serial_number),
            description = settingsState.value.serialNumber
        )

        PelneTroCompactItem(
            title = stringResource(R.string.remote_setting_item_current_firmware_version),
            compactChevronClick = onFirmwareVersion
        )

        // Shows the location name, or the unset text when there is no location or name. The tap
        // passes the id and name as they are, and either may be null.
        PelneTroListItem(
            title = stringResource(R.string.generic_location),
            description = settingsState.value.location?.locationName
                ?: stringResource(id = R.string.generic_unset),
            onClick = {
                onLocationSelected(
                    settingsState.value.location?.locationId,
                    settingsState.value.location?.locationName
                )
            }
        )

        PelneTroVerticalSpacer28()

        // The raw battery state goes through WindowActuatorBatteryInfo.getBatteryState twice, once
        // for the text and once for the icon. A null result gives empty text and no icon.
        PelneTroCompactItem(
            title = stringResource(R.string.generic_battery_status),
            description = getBatteryStateText(
                context = LocalContext.current,
                state = WindowActuatorBatteryInfo.getBatteryState(settingsState.value.batteryInfo?.state)
            ),
            iconRes = getBatteryIconRes(
                state = WindowActuatorBatteryInfo.getBatteryState(settingsState.value.batteryInfo?.state)
            ),
            iconTint = MainTheme.colors.contentSecondary
        )

        PelneTroCompactItem(
            title = stringResource(R.string.generic_installation_guide),
            compactChevronClick = onInstallationGuide

        )

        // This is the only navigation row in the list given an explicit icon, the square-arrow-up
        // icon. Its tap only asks the remote model for an intent.
        PelneTroCompactItem(
            title = stringResource(R.string.remote_setting_item_troubleshooting),
            iconRes = Icons.SQUARE_ARROW_UP.resId,
            compactChevronClick = onTroubleshooting
        )

        // Leaves 96 of space below the last row so that the row can scroll clear of the bottom
        // edge.
        PelneTroVerticalSpacer96()
    }
}

/**
 * Maps a battery state to a drawable id. Null maps to null, so the row draws no icon. FULL,
 * SUFFICIENT and HALF each have their own icon, and any other value falls to the low-battery icon.
 */
private fun getBatteryIconRes(state: WindowActuatorBatteryState?) =
    when (state) {
        null -> null
        WindowActuatorBatteryState.FULL -> Icons.BATTERY_FULL.resId
        WindowActuatorBatteryState.SUFFICIENT -> Icons.BATTERY_SUFFICIENT.resId
        WindowActuatorBatteryState.HALF -> Icons.BATTERY_HALF.resId
        else -> Icons.BATTERY_LOW.resId
    }

/**
 * Mirrors the icon mapping with string resources. Any new state handled in one function needs the
 * same branch in the other, or the text and the icon will disagree.
 */
private fun getBatteryStateText(
    context: Context,
    state: WindowActuatorBatteryState?
) = when (state) {
    null -> ""
    WindowActuatorBatteryState.FULL -> context.getString(R.string.generic_battery_full)
    WindowActuatorBatteryState.SUFFICIENT -> context.getString(R.string.generic_battery_sufficient)
    WindowActuatorBatteryState.HALF -> context.getString(R.string.generic_battery_half)
    else -> context.getString(R.string.generic_battery_low)
}

/**
 * RemoteSettingsData replaces the whole held settings object, so any typed edits are
 * overwritten on the next load. WebPageIntent is forwarded to the caller, and every other view
 * state is ignored.
 */
private fun ViewModelResult.Success<WARemoteSettingsViewModel.ViewState>.handleViewState(
    onIntent: (intent: Intent) -> Unit,
    settingsState: MutableState<WindowActuatorRemoteSettings>
) {
    when (value) {
        is WARemoteSettingsViewModel.ViewState.RemoteSettingsData -> {
            // Replacing the whole object recomposes every row that reads settingsState, including
            // the name field.
            settingsState.value = value.remoteSettings
        }
        is WARemoteSettingsViewModel.ViewState.WebPageIntent -> {
            // The intent goes to the screen's onIntent wrapper, which hands it to the caller first
            // and only then calls showedWebpage on the remote model.
            onIntent(value.intent)
        }
        else -> logger.debug("Types that do not need to be processed")
    }
}

/**
 * A top bar with a left-arrow navigation icon whose press calls onBack. The screen supplies a
 * lambda that calls navigateUpOrAction on its controller.
 */
@Composable
private fun RemoteSettingTopBar(onBack: () -> Unit) {
    PelneTroTopBar(
        title = stringResource(R.string.generic_remote_setting),
        navIcon = Icons.ARROW_LEFT.resId,
        onNavigationIconPress = onBack
    )
}
