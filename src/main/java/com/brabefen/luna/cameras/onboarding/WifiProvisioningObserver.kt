/*
 * Reads the provisioning state once per call and performs at most one side effect. Because it
 * navigates directly, calling it again while the state is still Success or Failure navigates
 * again.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController

// Reacts to the current provisioning state: navigates on success or failure, flags processing
internal fun WifiProvisioningObserver(
    controller: NavHostController,
    provisioningState: State<CameraOnboardViewModel.WifiProvisioningState>,
    navBarPasswordVisible: MutableState<Boolean>
) {
    // Binding the value to a val lets the Failure branch pass the smart-cast state on.
    when (val state = provisioningState.value) {
        is CameraOnboardViewModel.WifiProvisioningState.Success -> {
            controller.navigate("wifi_setup_complete")
        }

        is CameraOnboardViewModel.WifiProvisioningState.Failure -> {
            navigateToWifiFailure(controller, state)
        }

        is CameraOnboardViewModel.WifiProvisioningState.Processing -> {
            navBarPasswordVisible.value = true
        }

        else -> Unit
    }
}
