/*
 * Shows a one-button confirmation that the gateway is connected, with its product image. The OK
 * button and the system back gesture both pop the back stack to the route mapped for the
 * connected-device list.
 */
package com.brabefen.luna.multiprotocolgateway.wifi.view

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.Preview
import androidx.navigation.NavController
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.R
import com.brabefen.luna.multiprotocolgateway.wifi.HubWifiSettingsActivity
import com.brabefen.luna.multiprotocolgateway.wifi.navroute.HubSettingsRoute
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.utils.popBackTo

@Composable
fun HubConnectedSucceededScreen(
    imageUrl: String,
    navController: NavController? = rememberNavController()
) {
    // Replaces default back handling, which would otherwise pop only one screen.
    BackHandler { popBackToDeviceList(navController) }

    SingleButtonInformationScreen(
        title = stringResource(id = R.string.gateway_identifier),
        infoMessage = stringResource(id = R.string.gateway_successfully_connected_message),
        showBackIcon = false,
        primaryButtonText = stringResource(id = R.string.ok),
        onPrimaryButtonClick = { popBackToDeviceListOnBack(navController) },
        productImageUrl = imageUrl
    )
}

@Preview
@Composable
fun HubConnectedSucceededScreenPreview() {
    HubConnectedSucceededScreen("")
}

private fun popBackToDeviceList(navController: NavController?) {
    // getValue throws if routesMap has no entry for the device-list route.
    navController?.popBackTo(HubWifiSettingsActivity.routesMap.getValue(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST))
}

private fun popBackToDeviceListOnBack(navController: NavController?) {
    navController?.popBackTo(HubWifiSettingsActivity.routesMap.getValue(HubSettingsRoute.HUB_CONNECTED_DEVICE_LIST))
}
