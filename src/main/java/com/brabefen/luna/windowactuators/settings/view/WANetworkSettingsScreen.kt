/*
 * Shows the network details of a window actuator hub, remote or actuator, filled from settings
 * that a second view model loads. When the screen is created, it asks
 * WANetworkAndFirmwareSettingsViewModel for settings using the wifi name, device id and device
 * type. Each successful result carrying hub, remote or actuator data replaces the matching
 * remembered state, and the column re-renders from it. The hub layout lists SSID, signal, IP, MAC,
 * gateway and DNS, and tapping the SSID row hands the hub's identifiers to onGotoWifiSwitch. The
 * remote and actuator layouts show only a Zigbee MAC address.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Scaffold
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.commons.model.AAEDeviceType
import com.brabefen.luna.ui.common.DisposableEffectWithLifecycle
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.brabefen.luna.windowactuators.R
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorActuatorSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorHubSettings
import com.brabefen.luna.windowactuators.model.settings.WindowActuatorRemoteSettings
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModel
import com.brabefen.luna.windowactuators.settings.viewmodel.WADeviceSettingsViewModelFactory
import com.brabefen.luna.windowactuators.settings.viewmodel.WANetworkAndFirmwareSettingsViewModel
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.PelneTroVerticalSpacer28
import com.pelnetro.design.composables.listItem.PelneTroCompactItem
import com.pelnetro.design.theme.Icons
import com.pelnetro.design.theme.MainTheme
import org.slf4j.LoggerFactory

/**
 * File-level logger named after the screen; it only records how each view state was handled and
 * never changes the UI.
 */
private val logger = LoggerFactory.getLogger("WANetworkSettingsScreen")

/**
 * The nullable parameters are forwarded unchanged to the settings request. With the default empty
 * wifiName, tapping the SSID row never reaches onGotoWifiSwitch, because the click handler rejects
 * a blank name.
 */
@Composable
fun WANetworkSettingsScreen(
    model: WADeviceSettingsViewModel =
        hiltViewModel<WADeviceSettingsViewModel, WADeviceSettingsViewModelFactory>(
            creationCallback = { factory -> factory.create() }
        ),
    controller: NavController = rememberNavController(),
    wifiName: String? = "",
    wifiDeviceId: String? = "",
    deviceType: AAEDeviceType? = AAEDeviceType.WINDOW_ACTUATOR_HUB,
    onGotoWifiSwitch: (
        wifiName: String,
        serialNumber: String,
        macAddress: String,
        currentNetworkName: String
    ) -> Unit
) {

    // This view model, not the model parameter, supplies every value shown on the screen through
    // its viewState flow.
    val networkAndFirmwareSettingsViewModel: WANetworkAndFirmwareSettingsViewModel =
        hiltViewModel()
    // collectAsState turns each new emission into Compose state, so a new result recomposes the
    // screen and restarts the effect keyed on it.
    val viewState by networkAndFirmwareSettingsViewModel.viewState.collectAsState()

    // Starts from default-constructed settings so the rows can render before any result arrives;
    // remember keeps the value across recompositions.
    val hubSettings = remember {
        mutableStateOf(WindowActuatorHubSettings())
    }

    val remoteSettings = remember {
        mutableStateOf(WindowActuatorRemoteSettings())
    }

    val actuatorSettings = remember {
        mutableStateOf(WindowActuatorActuatorSettings())
    }

    // Used as the LaunchedEffect key, so the handler below runs again whenever the collected state
    // changes.
    val viewModelResult = viewState

    // Local helper so the lifecycle callback issues exactly one request with the screen's current
    // arguments.
    fun requestSettings() {
        networkAndFirmwareSettingsViewModel.getWASettings(
            wifiName,
            wifiDeviceId,
            deviceType
        )
    }

    // Settings are requested from the onCreate lifecycle callback instead of in the composable
    // body, which would fire the request again on every recomposition.
    DisposableEffectWithLifecycle(onCreate = {
        requestSettings()
    })

    // Each success result updates only its own settings holder, so a hub result leaves any loaded
    // remote or actuator settings as they are.
    LaunchedEffect(viewModelResult) {
        when (val result = viewState) {
            is ViewModelResult.Processing -> {
                logger.debug("Processing")
                // The three settings tags are matched with empty branches and every other tag is
                // only logged, so a processing state never changes what is displayed.
                when (result.tag) {
                    "get_window_actuator_hub_settings",
                    "get_window_actuator_remote_settings",
                    "get_window_actuator_actuator_settings" -> {}
                    else -> {
                        logger.debug("In-progress types that do not need to be processed")
                    }
                }
            }

            is ViewModelResult.Success -> {
                // Any other ViewState data type falls to the else branch and leaves all three
                // holders unchanged.
                when (val data = result.value) {
                    is WANetworkAndFirmwareSettingsViewModel.ViewState.HubSettingsData -> {
                        hubSettings.value = data.hubSettings
                    }
                    is WANetworkAndFirmwareSettingsViewModel.ViewState.RemoteSettingsData -> {
                        remoteSettings.value = data.remoteSettings
                    }
                    is WANetworkAndFirmwareSettingsViewModel.ViewState.ActuatorSettingsData -> {
                        actuatorSettings.value = data.actuatorSettings
                    }
                    else -> {
                        logger.debug("Types that do not need to be processed")
                    }
                }
            }

            is ViewModelResult.Failure -> {
                // A failure is only logged; no holder is reset, so values already loaded stay on
                // screen.
                logger.error("view model fail ${result.error}")

                when (result.tag) {
                    "get_window_actuator_hub_settings",
                    "get_window_actuator_remote_settings",
                    "get_window_actuator_actuator_settings" -> {}
                    else -> {
                        logger.debug("Types of failures that do not need to be handled")
                    }
                }
            }
        }
    }

    // Reads the hub state at tap time, so it uses whatever settings have arrived by then.
    fun onWifiSwitchClick() {
        val serialNumber = hubSettings.value.serialNumber
        val macAddress = hubSettings.value.wifiApMacAddress

        // Returns silently if any required value is null or blank. For example, serial "SN1" with
        // a null MAC does nothing, and so does a blank wifiName.
        if (macAddress.isNullOrBlank() || serialNumber.isNullOrBlank() || wifiName.isNullOrBlank()) {
            return
        }

        val serialNumberNotNullString = serialNumber ?: ""
        val macAddressNotNullString = macAddress ?: ""
        // The current network name, unlike the three checked values, is optional and becomes an
        // empty string when the hub has reported no wifiInfo.
        val currentNetworkName = hubSettings.value.wifiInfo?.network ?: ""

        onGotoWifiSwitch(
            wifiName,
            serialNumberNotNullString,
            macAddressNotNullString,
            currentNetworkName
        )
    }

    MainTheme {

        Surface(
            modifier = Modifier.fillMaxSize()
        ) {
            Scaffold(topBar = {
                PelneTroTopBar(
                    title = stringResource(id = R.string.window_actuators_hub_wifi),
                    leftIcon = Icons.ARROW_LEFT.resId,
                    onLeftIconClick = {
                        controller.popBackStack()
                    }
                )
            }, content = { padding ->
                Column(
                    modifier = Modifier
                        .padding(padding)
                        .fillMaxSize(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    PelneTroVerticalSpacer28()

                    // The device type picks the layout; a null or any other type renders only the
                    // spacer above.
                    when(deviceType) {
                        AAEDeviceType.WINDOW_ACTUATOR_HUB -> {
                            // Only this SSID row takes a click; the other rows are display-only.
                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_ssid_label),
                                data = hubSettings.value.wifiInfo?.network,
                                onClickItem = { onWifiSwitchClick() }
                            )

                            // A missing strength defaults to -100, which an online hub reports as
                            // very weak.
                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_signal_strength_label),
                                data = getSignalStrength(
                                    hubSettings.value.isOnline,
                                    hubSettings.value.wifiInfo?.strength ?: -100
                                )
                            )


                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_ip_address_label),
                                data = hubSettings.value.wifiInfo?.ip
                            )

                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_mac_address_label),
                                data = hubSettings.value.wifiInfo?.mac
                            )

                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_gateway_label),
                                data = hubSettings.value.wifiInfo?.gateway
                            )

                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_dns_label),
                                data = hubSettings.value.wifiInfo?.dns
                            )
                        }
                        AAEDeviceType.WINDOW_ACTUATOR_REMOTE -> {

                            // The remote's Zigbee MAC is shown under the same MAC address label
                            // used for the hub's wifi MAC.
                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_mac_address_label),
                                data = remoteSettings.value.zigbeeMacAddress
                            )

                        }
                        AAEDeviceType.WINDOW_ACTUATOR_WA -> {

                            PelneTroCompactItem(
                                label = stringResource(id = R.string.wa_settings_wifi_mac_address_label),
                                data = actuatorSettings.value.zigbeeMacAddress
                            )

                        }
                        else -> {}
                    }

                }
            })
        }
    }
}

/**
 * Relies on every default: hub layout, empty wifiName and a no-op switch callback.
 */
@Preview
@Composable
fun WANetworkSettingsScreenPreview() {
    WANetworkSettingsScreen(
        onGotoWifiSwitch = {_,_,_,_ ->}
    )
}

/**
 * An offline device shows the unknown-signal text whatever the rssi. Otherwise each threshold is
 * an inclusive upper bound: -100 and below is very weak, -99 to -75 weak, -74 to -50 good, and
 * above -50 strong. For example, -75 gives weak and -60 gives good.
 */
@Composable
private fun getSignalStrength(isOnline: Boolean, rssi: Int): String {
    return if (!isOnline) {
        stringResource(id = R.string.wa_settings_unknown_signal)
    } else if (rssi <= -100) {
        stringResource(id = R.string.wa_settings_very_weak_signal)
    } else if (rssi <= -75) {
        stringResource(id = R.string.wa_settings_weak_signal)
    } else if (rssi <= -50) {
        stringResource(id = R.string.wa_settings_good_signal)
    } else {
        stringResource(id = R.string.wa_settings_strong_signal)
    }
}
