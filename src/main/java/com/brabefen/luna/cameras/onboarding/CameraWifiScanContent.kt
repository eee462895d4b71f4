/*
 * Shows the camera Wi-Fi scan screen and moves to the network list once the view model's
 * provisioning state reaches CameraSetupInfoResponse. The screen's found-camera callback asks the
 * view model for firmware capabilities. The state change that triggers navigation comes back
 * through the collected flow. Back pops the navigation stack.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.cameras.onboarding.screens.CameraWifiScanScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel

// ── Content models ───────────────────────────────────────────────────────────

class CameraWifiScanContent constructor(
    private val cameraOnboardViewModel: CameraOnboardViewModel,
    private val navController: NavHostController,
    private val universalSetupViewModel: UniversalDeviceSetupViewModel,
    private val firstId: String,
    private val secondId: String
) {
    @Composable
    fun AnimatedVisibilityScope.Content(backStackEntry: NavBackStackEntry) {
        val uiState by cameraOnboardViewModel.wifiProvisioningState.collectAsStateWithLifecycle()
        // This check runs on every recomposition. Navigation sits inside LaunchedEffect(Unit), so
        // it fires once while this branch stays in composition. If the state leaves this value and
        // later returns, it fires again.
        if (uiState == CameraOnboardViewModel.WifiProvisioningState.CameraSetupInfoResponse) {
            LaunchedEffect(Unit) {
                navController.navigate("wifi_setup_network_list")
            }
        }

        // firstId is passed as the serial number and secondId as the product image URL.
        // onCameraFound ignores both of its arguments.
        CameraWifiScanScreen(
            universalDeviceSetupViewModel = universalSetupViewModel,
            cameraOnboardViewModel = cameraOnboardViewModel,
            serialNumber = firstId,
            onCameraFound = { _, _ ->
                cameraOnboardViewModel.getCameraFwCapabilities()
            },
            productImageUrl = secondId,
            onNavigateBack = { navController.popBackStack() }
        )
    }
}
