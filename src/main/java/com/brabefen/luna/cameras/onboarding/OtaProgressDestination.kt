/*
 * Renders the progress screen shown while a camera comes online and applies an update after Wi-Fi
 * provisioning. Each time the shared provisioning state changes, it copies that state into locally
 * remembered values, which then feed the progress screen. Success navigates to the setup-complete
 * route and Failure goes to the failure destination. Rebooting only sets a flag, which stays set
 * for as long as this composable remains composed.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.cameras.onboarding.screens.OtaWifiConnectProgressScreen

class OtaProgressDestination(
    private val provisioningState: State<CameraOnboardViewModel.WifiProvisioningState>,
    private val navController: NavHostController,
    private val serial: String
) {

    @Composable
    fun OtaProgressContent(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val otaProgress = remember { mutableStateOf<Int?>(null) }
        // Starts at 0.0001f rather than 0, and is passed to the screen as its progress until the
        // first awaiting state replaces it.
        val waitingTime = remember { mutableFloatStateOf(0.0001f) }
        val rebootingCamera = remember { mutableStateOf(false) }
        val connected = remember { mutableStateOf(false) }
        val activeState = provisioningState.value
        // Keyed on the state value, so the block reruns whenever a new, unequal state is emitted.
        // The when re-reads provisioningState.value, so it acts on the latest value.
        LaunchedEffect(activeState) {
            when (val state = provisioningState.value) {
                is CameraOnboardViewModel.WifiProvisioningState.AwaitingCameraOnlineAndOTA -> {
                    // A null percentage leaves the previous one in place. For example, 40 stays
                    // shown until a later state carries a non-null value.
                    state.otaProgress?.let {
                        otaProgress.value = it
                    }
                    waitingTime.floatValue = state.waitingTime
                    connected.value = state.connected
                }
                is CameraOnboardViewModel.WifiProvisioningState.Success -> {
                    navController.navigate("wifi_setup_complete")
                }
                is CameraOnboardViewModel.WifiProvisioningState.Failure -> {
                    navigateToWifiFailure(navController, state)
                }
                CameraOnboardViewModel.WifiProvisioningState.Rebooting -> {
                    // Nothing resets this to false, so once Rebooting is seen the screen keeps its
                    // rebooting presentation even if an awaiting state follows.
                    rebootingCamera.value = true
                }
                else -> {}
            }
        }
        
        OtaWifiConnectProgressScreen(
            productImageUrl = serial,
            isRebooting = rebootingCamera.value,
            progressPercent = otaProgress.value,
            progress = waitingTime.floatValue,
        )
    }
}
