/*
 * Chooses which Wi-Fi setup screen to show from the current provisioning state and the camera's
 * onboarding data. Every network selection is written into the shared credentials before the
 * password entry route opens. While provisioning is busy, a progress screen replaces any list.
 * When the camera supports scanning and the feature flag allows it, the camera's own scan list is
 * shown. Otherwise a general network list with a manual-entry path is used.
 */
package com.brabefen.luna.cameras.onboarding

import wifi.WifiCredentials
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.R
import com.brabefen.luna.cameras.onboarding.screens.CameraWifiScanListScreen
import com.brabefen.luna.model.intermediary.AppFeaturesModel
import com.brabefen.luna.ui.common.ProgressScreen
import com.brabefen.luna.ui.common.universal.setup.WifiNetworkListScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel

internal class WifiSetupContent(
    private val model: CameraOnboardViewModel,
    private val controller: NavHostController,
    private val onClose: () -> Unit,
    private val setupViewModel: UniversalDeviceSetupViewModel,
    private val deviceName: String,
    private val provisioningState: State<CameraOnboardViewModel.WifiProvisioningState>,
    private val onboardingData: State<CameraOnboardViewModel.CameraOnboardingData>,
    private val wifiCredentials: MutableState<WifiCredentials>
) {
    companion object {
        private fun onSsidSelected(
            controller: NavHostController,
            wifiCredentials: MutableState<WifiCredentials>,
            ssid: String
        ) {
            // Only the SSID changes here, so a previously stored password and BSSID stay in the
            // credentials.
            wifiCredentials.value = wifiCredentials.value.copy(ssid = ssid)
            controller.navigate("wifi_setup_enter_password")
        }

        private fun onManualNetworkEntered(
            controller: NavHostController,
            wifiCredentials: MutableState<WifiCredentials>,
            homeNetworkSsid: String,
            password: String?,
            bssid: String?
        ) {
            // A null password or BSSID becomes an empty string. Any earlier values are therefore
            // overwritten rather than kept, unlike in onSsidSelected.
            wifiCredentials.value = wifiCredentials.value.copy(
                ssid = homeNetworkSsid,
                password = password.orEmpty(),
                bssid = bssid.orEmpty()
            )
            controller.navigate("wifi_setup_enter_password")
        }

        private fun navigateToSsidEntry(controller: NavHostController) {
            controller.navigate("wifi_setup_enter_ssid")
        }
    }

    @Composable
    fun wifiSetupContent(scope: AnimatedVisibilityScope, entry: NavBackStackEntry) {
        // Reading the value once means each branch check sees the same state in this composition.
        // Reading it also makes the composable recompose when the state changes.
        val state = provisioningState.value

        // While the camera is being rescanned or provisioned, only a progress screen is shown
        if (state == CameraOnboardViewModel.WifiProvisioningState.AwaitCameraRescan ||
            state == CameraOnboardViewModel.WifiProvisioningState.RequestingCameraSetupInfo ||
            state == CameraOnboardViewModel.WifiProvisioningState.Processing
        ) {
            ProgressScreen(
                stringResource(R.string.onboarding_please_wait),
                stringResource(2132083242),
                false
            )
        } else if (onboardingData.value.supportsWifiScan && AppFeaturesModel.isEnableEagleFirmwareWifiScan()) {
            // Shown only when both the camera flag and the app feature flag are true. The rescan
            // callback asks the view model to rescan, and a null selected SSID is passed on as an
            // empty string.
            CameraWifiScanListScreen(
                onboardingData.value,
                { model.triggerCameraRescan() },
                { wifiSSID-> onSsidSelected(controller, wifiCredentials, wifiSSID.orEmpty()) },
                onClose,
                { controller.popBackStack() }
            )
        } else {
            // Only the third continue argument, the network SSID, is used. The null password and
            // BSSID clear any values stored earlier.
            WifiNetworkListScreen(
                setupViewModel,
                onClose,
                onContinue = { _, _, wifiNetworkSsid ->
                    onManualNetworkEntered(controller, wifiCredentials, wifiNetworkSsid, null, null)
                },
                onManualSetup = { navigateToSsidEntry(controller) },
                wifiDeviceSerial = deviceName
            )
        }
    }
}
