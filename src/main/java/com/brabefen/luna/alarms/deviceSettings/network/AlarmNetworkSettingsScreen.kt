/*
 * Three stateless screens show the hub's network information and hand every navigation to
 * callbacks. A null response only means empty or fallback rows. The network page leads to the
 * Wi-Fi and cellular pages, and the Wi-Fi page wraps AlarmWifiSettingsScreen. The cellular page's
 * Wi-Fi row and the Wi-Fi page's password row both call launchWifiReconnect with the current hub
 * and the response.
 */
package com.brabefen.luna.alarms.deviceSettings.network

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.alarms.data.dto.NetworkInformationResponse
import com.brabefen.luna.alarms.hub_setup.SubscriptionsEventBus
import com.brabefen.luna.alarms.model.AlarmHub
import com.pelnetro.design.composables.PelneTroTopBar
import com.pelnetro.design.composables.listItem.PelneTroListItem
import com.pelnetro.design.theme.Icons

/**
 * The hub's network page: the connection it runs on and its address, the way to its Wi-Fi and cellular
 * pages, and the monitoring plans page. [isMultipleAreasEnabled] is not shown on this page.
 */
@Composable
fun AlarmNetworkSettingsScreen(
    popBackStack: () -> Unit,
    launchSubscriptions: (String) -> Unit,
    isMultipleAreasEnabled: Boolean,
    networkInformation: NetworkInformationResponse?,
    navigateToWifi: () -> Unit,
    navigateToCellular: () -> Unit,
) {
    Column {
        PelneTroTopBar(title = stringResource(R.string.alarm_network_settings_title), navIcon = Icons.ARROW_LEFT.resId, onNavClick = { popBackStack() })
        // Falls back to the "none" string when the response or its primary connection is null.
        PelneTroListItem(
            title = stringResource(R.string.alarm_network_primary_connection),
            subtitle = networkInformation?.primaryConnection?.let { stringResource(it.displayString) } ?: stringResource(R.string.none),
        )
        // An unknown address or SSID shows an empty subtitle.
        PelneTroListItem(title = stringResource(R.string.deviceIpAddress), subtitle = networkInformation?.ipAddress.orEmpty())
        PelneTroListItem(title = stringResource(R.string.wifiSettings), subtitle = networkInformation?.wifiSsid.orEmpty(), onClick = navigateToWifi)
        // The operator shows only when cellConfigured is true. When it is false or the response is
        // absent, the not-enabled text shows instead. A configured hub without GSM info gives an
        // empty subtitle.
        PelneTroListItem(
            title = stringResource(R.string.cellular),
            subtitle = if (networkInformation?.cellConfigured == true) networkInformation.gsmInfo?.operator.orEmpty()
            else stringResource(R.string.cellular_not_enabled),
            onClick = navigateToCellular,
        )
        // The URL is read when tapped, not when composed, so the latest value is passed.
        PelneTroListItem(
            title = stringResource(R.string.alarm_network_plans),
            onClick = { launchSubscriptions(SubscriptionsEventBus.fullSubscriptionsUrl.value) },
        )
    }
}

/** The hub's Wi-Fi page; its password row sends the hub a home network again. */
@Composable
fun AlarmWifiScreen(
    networkInformation: NetworkInformationResponse?,
    launchWifiReconnect: (AlarmHub, NetworkInformationResponse?) -> Unit,
    popBackStack: () -> Unit,
    currentHub: AlarmHub,
) {
    AlarmWifiSettingsScreen(
        onNavigateBack = { popBackStack() },
        onWifiPasswordClicked = { launchWifiReconnect(currentHub, networkInformation) },
        response = networkInformation,
    )
}

/** The hub's cellular page: its operator, signal and SIM, its plan, and the way to a Wi-Fi network instead. */
@Composable
fun AlarmCellularScreen(
    networkInformation: NetworkInformationResponse?,
    launchWifiReconnect: (AlarmHub, NetworkInformationResponse?) -> Unit,
    popBackStack: () -> Unit,
    launchSubscriptions: (String) -> Unit,
    currentHub: AlarmHub,
) {
    // Null when the response or its GSM info is missing, and every row below then falls back.
    val gsm = networkInformation?.gsmInfo
    Column {
        PelneTroTopBar(title = stringResource(R.string.cellular), navIcon = Icons.ARROW_LEFT.resId, onNavClick = { popBackStack() })
        // Without signal data, the subtitle is the "none" string and the icon is null.
        PelneTroListItem(
            title = gsm?.operator ?: stringResource(R.string.cellular_not_enabled),
            subtitle = stringResource(gsm?.signalLevel?.stringResId ?: R.string.none),
            icon = gsm?.signalLevel?.iconResId,
        )
        PelneTroListItem(title = stringResource(R.string.alarm_cellular_sim), subtitle = gsm?.iccid.orEmpty())
        PelneTroListItem(
            title = stringResource(R.string.alarm_network_plans),
            onClick = { launchSubscriptions(SubscriptionsEventBus.fullSubscriptionsUrl.value) },
        )
        // Unlike the network page's Wi-Fi row, this one launches reconnect directly instead of
        // opening the Wi-Fi page.
        PelneTroListItem(title = stringResource(R.string.wifiSettings), onClick = { launchWifiReconnect(currentHub, networkInformation) })
    }
}
