/*
 * Chooses what the connection step shows from the hub's loading result: a spinner while it loads,
 * an error page with retry, or the connection choice. A hub that already reports itself connected
 * skips the choice and goes straight to success. Each choice and the dismiss actions are passed up
 * to the caller.
 */
package com.brabefen.luna.alarms.hub_setup.internet_connection

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.alarms.model.AlarmDevice
import com.brabefen.luna.alarms.model.AlarmHub
import com.brabefen.luna.alarms.security_areas.SecurityAreaPage
import com.brabefen.luna.ui.common.ErrorScreen
import com.brabefen.luna.ui.common.ProgressSpinnerModalDefaultText
import com.brabefen.luna.utils.viewmodel.ViewModelResult
import com.pelnetro.design.composables.listItem.PelneTroListItem

/**
 * The new hub's way to the internet: a hub already online goes on to success at once; otherwise Ethernet or Wi-Fi
 * is chosen ([onConnectionTypeSelect]); the back arrow quits the setup, cleaning up what it registered.
 */
@Composable
fun SelectInternetConnectionTypeContent(
    mainDeviceViewResult: ViewModelResult<AlarmDevice>,
    onRefreshHubDetails: () -> Unit,
    onDismiss: (Boolean) -> Unit,
    onNavigateToSuccessScreen: () -> Unit,
    onConnectionTypeSelect: (InternetConnectionType) -> Unit,
) {
    // Processing, Failure and Success are the only three results handled here.
    when (mainDeviceViewResult) {
        is ViewModelResult.Processing -> ProgressSpinnerModalDefaultText()
        is ViewModelResult.Failure -> ErrorScreen(
            title = stringResource(R.string.alarm_devices_error),
            buttonText = stringResource(R.string.try_again),
            showCloseButton = true,
            onClose = { onDismiss(true) },
            onPrimaryButtonClick = onRefreshHubDetails,
        )
        is ViewModelResult.Success -> {
            // A loaded device that is not an AlarmHub falls to the connection choice, just like a
            // hub that is offline.
            val hub = mainDeviceViewResult.value as? AlarmHub
            if (hub != null && hub.status.connected) {
                // Keyed on the hub, so the navigation runs once for each loaded hub value rather
                // than on every recomposition.
                LaunchedEffect(hub) { onNavigateToSuccessScreen() }
            } else {
                // The back arrow calls onDismiss(true), the same as closing the error page.
                SecurityAreaPage(stringResource(R.string.connect_to_internet), onBack = { onDismiss(true) }) {
                    // Selecting Ethernet reports InternetConnectionType.Ethernet to the caller.
                    PelneTroListItem(
                        title = stringResource(R.string.networkConnectionTypeEthernet),
                        onClick = { onConnectionTypeSelect(InternetConnectionType.Ethernet) },
                    )
                    // Selecting Wi-Fi reports InternetConnectionType.Wifi.
                    PelneTroListItem(
                        title = stringResource(R.string.wifi_info_title),
                        onClick = { onConnectionTypeSelect(InternetConnectionType.Wifi) },
                    )
                }
            }
        }
    }
}
