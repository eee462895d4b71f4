/*
 * Picks between a network list and a waiting screen for the camera's Wi-Fi scan. With scan
 * entries, networks appear strongest first, each with a signal icon, and the chosen one goes to
 * onContinue. Otherwise a spinner screen lets the user rescan or go back.
 */
package com.brabefen.luna.cameras.onboarding.screens

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.brabefen.luna.R
import com.brabefen.luna.cameras.onboarding.CameraOnboardViewModel
import com.brabefen.luna.ui.common.SingleButtonInformationScreen
import com.brabefen.luna.ui.common.universal.setup.WiFiSetupListScreen
import com.brabefen.luna.wifi.setup.status.signal.CameraWifiSignalStatus
import com.pelnetro.design.composables.PelneTroProgressSpinner
import com.pelnetro.design.theme.Icons

@Composable
internal fun CameraWifiScanListScreen(
        onBoardingData: CameraOnboardViewModel.CameraOnboardingData,
        triggerCameraRescan: () -> Unit,
        onContinue: (String?) -> Unit,
        onQuit: () -> Unit,
        onNavigateBack: () -> Unit
) {
    // A null result and an empty result list are handled alike: both lead to the waiting screen.
    if(onBoardingData.wifiScanResult != null && onBoardingData.wifiScanResult.result.isNotEmpty())
    {
        // Sorting by descending rssi puts stronger signals first, so -40 comes before -72. unzip
        // then yields two lists of equal length, so the icon at index i belongs to the ssid at
        // index i.
        val (wifiSsid, wifiStatus) = onBoardingData.wifiScanResult.result.sortedByDescending { it.rssi.toInt() }
            .map {
                val icon = CameraWifiSignalStatus(it.rssi.toInt())
                it.ssid to icon.getIconId()
            }.unzip()

        WiFiSetupListScreen(
            title = stringResource(id = R.string.select_camera_wifi),
            networkList = wifiSsid,
            signalIcons = wifiStatus,
            allowRefresh = false,
            onClose = onQuit,
            onNetworkSelected = onContinue,
            onRefresh = triggerCameraRescan
        )
    } else {
        // Closing here calls onNavigateBack rather than onQuit, and the primary button retries the
        // scan through triggerCameraRescan.
        SingleButtonInformationScreen(
            title = stringResource(id = R.string.select_camera_wifi),
            productImage = { getLoadingWidget() },
            infoMessage = stringResource(id = R.string.manual_camera_no_scan_information),
            primaryButtonText = stringResource(id = R.string.continue_search),
            primaryButtonIcon = Icons.SPIRAL_ARROW,
            onCloseClick = onNavigateBack,
            onPrimaryButtonClick = triggerCameraRescan
        )
    }
}

/** Shown while the camera looks for networks. */
@Composable
private fun getLoadingWidget() {
    PelneTroProgressSpinner()
}
