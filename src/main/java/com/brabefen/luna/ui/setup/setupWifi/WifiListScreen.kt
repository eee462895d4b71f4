/*
 * Shows the networks a WifiSetupSource reports and wires its list screen to navigation and
 * analytics. The list comes from the source's StateFlow, so each new scan result recomposes the
 * page. A scan starts when the page first enters composition and again on refresh. Each user
 * action first calls its navigation callback, then logs the matching event when a tracking event
 * is given.
 */
package com.brabefen.luna.ui.setup.setupWifi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import com.brabefen.luna.R
import com.brabefen.luna.alarms.deviceSettings.BackHandler
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.setup.DeviceSetupAnalytic
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupListScreen

/**
 * The networks the device found, scanned again when the page opens and on refresh. A chosen
 * network goes on to its password; "not listed" goes on to typing the name.
 */
@Composable
fun WifiListScreen(
    wifiSetupSource: WifiSetupSource,
    onBackClicked: () -> Unit,
    onQuitClicked: () -> Unit,
    onNavigateToEnterPassword: (String) -> Unit,
    onNavigateToEnterSsid: () -> Unit,
    trackingEvent: WifiListTrackingEvent? = null,
) {
    val context = LocalContext.current
    // collectAsState starts from the StateFlow's current value, so the previous scan's list shows
    // until the new scan emits.
    val networks = wifiSetupSource.wifiNetworks.collectAsState().value
    // Keyed on Unit, so one scan per entry into composition, not per recomposition.
    LaunchedEffect(Unit) { wifiSetupSource.scanWifiNetworks() }

    TrackPage(
        trackingEvent?.pageViewEvent?.invoke(context.getString(R.string.wifi_network_list_title)),
        trackingEvent?.pageExitEvent,
    ) {
        // A picked network's SSID goes both to the password step and to the continue event. The
        // manual-entry event is logged with an empty string.
        WiFiSetupListScreen(
            networkList = networks,
            onRefresh = wifiSetupSource::scanWifiNetworks,
            onClose = {
                onQuitClicked()
                trackingEvent?.let { DeviceSetupAnalytic.log(it.quitClickEvent) }
            },
            onNetworkSelected = { ssid ->
                onNavigateToEnterPassword(ssid)
                trackingEvent?.let { DeviceSetupAnalytic.log(it.continueClickEvent(ssid)) }
            },
            onNoOptionsFound = {
                onNavigateToEnterSsid()
                trackingEvent?.let { DeviceSetupAnalytic.log(it.enterManuallyClickEvent("")) }
            },
        )
    }
    // System back goes to onBackClicked instead of the default back behaviour, then logs the back
    // event.
    BackHandler {
        onBackClicked()
        trackingEvent?.let { DeviceSetupAnalytic.log(it.backClickEvent) }
    }
}
