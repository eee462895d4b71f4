/*
 * Hosts the Wi-Fi password entry step of camera onboarding and reacts to the shared provisioning
 * state. On connect it stores the typed key and asks the view model to set up the camera on the
 * current SSID. The provisioning state then drives the screen's loading indicator, its message and
 * navigation. While the camera is awaited, cameras with onboarding signalling go straight to OTA
 * progress, and others see a wait message that changes once the extended wait reaches one minute.
 * From that point the password is marked not required. Changing network pops back to the previous
 * destination.
 */
package com.brabefen.luna.cameras.onboarding

import wifi.WifiCredentials
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.ui.common.universal.setup.InputWiFiPasswordScreen
import java.time.Duration

class WifiPasswordDestination(
    private val viewModel: CameraOnboardViewModel,
    private val provisioningState: State<CameraOnboardViewModel.WifiProvisioningState>,
    private val wifiCredentials: MutableState<WifiCredentials>,
    private val navController: NavHostController,
    private val onBack: () -> Unit
) {

    @Composable
    fun WifiPasswordContent(
        scope: AnimatedVisibilityScope,
        entry: NavBackStackEntry
    ) {
        val passwordVisible = remember { mutableStateOf(false) }
        val password = remember { mutableStateOf("") }
        
        // Reruns the observer on every change of state value and shares passwordVisible with it,
        // so the observer can affect the visibility toggle.
        LaunchedEffect(provisioningState.value) {
            WifiProvisioningObserver(navController, provisioningState, passwordVisible)
        }
        
        // String resource id of the message shown while waiting for the camera
        val extendedWaitMessage = remember { mutableIntStateOf(2132083821) }
        // Shadows the constructor property with the current value, so the branches below and
        // isLoading all work from one snapshot.
        val provisioningState = provisioningState.value
        val passwordNotRequiredAsCameraAlreadyOnline: Boolean
        // Kotlin requires the val to be assigned exactly once on every path before it is read, and
        // each branch below does that.
        when (provisioningState) {
            is CameraOnboardViewModel.WifiProvisioningState.AwaitingCameraOnlineAndOTA -> {
                if (provisioningState.supportsOnboardingSignalling) {
                    // Keyed on Unit, so the navigation is launched once while this branch stays
                    // composed, not on each recomposition.
                    LaunchedEffect(Unit) {
                        OtaProgressNavigator(navController)
                    }
                    passwordNotRequiredAsCameraAlreadyOnline = false
                } else {
                    // For example, an extendedTime of 90 seconds reaches one minute, so the later
                    // message is shown and the password is marked not required. 30 seconds keeps
                    // the earlier message and still requires the password.
                    if (provisioningState.extendedTime >= Duration.ofMinutes(1)) {
                        extendedWaitMessage.intValue = 2132083817
                        passwordNotRequiredAsCameraAlreadyOnline = true
                    } else {
                        extendedWaitMessage.intValue = 2132083816
                        passwordNotRequiredAsCameraAlreadyOnline = false
                    }
                }
            }
            else -> {
                passwordNotRequiredAsCameraAlreadyOnline = false
            }
        }
        
        val ssid = wifiCredentials.value.ssid
        InputWiFiPasswordScreen(
            isPasswordVisible = passwordVisible.value,
            wifiName = ssid,
            message = stringResource(extendedWaitMessage.intValue),
            passwordNotRequired = passwordNotRequiredAsCameraAlreadyOnline,
            onBack = onBack,
            onConnect = { passKey ->
                password.value = passKey

                viewModel.setupCamera(
                    wifiCredentials.value.ssid,
                    password.value
                )
            },
            onChangeNetwork = { navController.popBackStack() },
            isLoading = provisioningState is CameraOnboardViewModel.WifiProvisioningState.Processing
        )
    }
}
