/*
 * Hosts the house-selection step of camera onboarding: Content renders ChooseHouseScreen and turns
 * its callbacks into navigation. Picking an existing house records it in CameraOnboardViewModel
 * before moving to the device-location route. The create option goes to the house-creation route,
 * and quitting calls the supplied onBack.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.ui.common.universal.setup.ChooseHouseScreen

internal class ChooseHouseRoute(
    private val cameraViewModel: CameraOnboardViewModel,
    private val navController: NavHostController,
    private val onBack: () -> Unit,
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        ChooseHouseScreen(
            continueWithHouse = { houseId, houseName ->
                onHouseChosen(cameraViewModel, navController, houseId, houseName.orEmpty())
            },
            navigateToCreateHouse = { navigateToCreateHouse(navController) },
            onQuitSetup = onBack
        )
    }

    /**
     * Records the house (name first, then id) before navigating; a null name from the screen
     * arrives here as an empty string.
     */
    private fun onHouseChosen(
        cameraViewModel: CameraOnboardViewModel,
        navController: NavHostController,
        houseId: String,
        houseName: String,
    ) {
        cameraViewModel.setHouseInfo(houseName, houseId)
        navController.navigate("choose_device_location")
    }

    private fun navigateToCreateHouse(navController: NavHostController) {
        navController.navigate("create_house")
    }
}
