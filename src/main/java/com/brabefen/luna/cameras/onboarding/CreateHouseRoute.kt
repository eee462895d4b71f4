/*
 * Hosts the house-creation step of camera onboarding, rendering CreateHouseScreen backed by the
 * shared UniversalDeviceSetupViewModel. When the screen reports a saved house, its id and name go
 * into CameraOnboardViewModel and the flow continues to the device-location route, the same target
 * the choose-house path uses. Back pops the stack, and a quit attempt sets the caller-owned
 * showSpinner flag.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.ui.common.universal.setup.CreateHouseScreen
import com.brabefen.luna.ui.common.universal.setup.viewmodel.UniversalDeviceSetupViewModel

internal class CreateHouseRoute(
    private val navController: NavHostController,
    private val setupViewModel: UniversalDeviceSetupViewModel,
    private val cameraViewModel: CameraOnboardViewModel,
    private val showSpinner: MutableState<Boolean>,
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        CreateHouseScreen(
            model = setupViewModel,
            onHouseSaved = { houseId, houseName ->
                onHouseCreated(cameraViewModel, navController, houseId, houseName)
            },
            onBackPressed = { navController.popBackStack() },
            onAttemptQuitRegistrationClicked = { showSpinnerFlag(showSpinner) }
        )
    }

    private fun onHouseCreated(
        cameraViewModel: CameraOnboardViewModel,
        navController: NavHostController,
        houseId: String,
        houseName: String,
    ) {
        // Unlike the choose-house path, passes true as the third argument to setHouseInfo; the
        // name is given before the id.
        cameraViewModel.setHouseInfo(houseName, houseId, true)
        navController.navigate("choose_device_location")
    }

    private fun showSpinnerFlag(state: MutableState<Boolean>) {
        state.value = true
    }
}
