/*
 * Hosts the device-location step of camera onboarding by rendering ChooseLocationNavHost for the
 * house id currently held in the onboarding data. A chosen location is saved to
 * CameraOnboardViewModel, then the flow moves on to the device-naming route. Back pops the stack,
 * and an attempt to quit raises the showSpinner flag owned by the caller.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.brabefen.luna.R
import com.brabefen.luna.model.UniversalDeviceLocation
import com.brabefen.luna.ui.common.universal.location.ChooseLocationNavHost

internal class ChooseLocationRoute(
    private val navController: NavHostController,
    private val cameraViewModel: CameraOnboardViewModel,
    private val cameraData: State<CameraOnboardViewModel.CameraOnboardingData>,
    private val showSpinner: MutableState<Boolean>,
) {

    @Composable
    fun Content(
        animatedContentScope: AnimatedVisibilityScope,
        backStackEntry: NavBackStackEntry
    ) {
        // Read from the State during composition, so a change to the onboarding data recomposes
        // this step with the new house id.
        val houseId = cameraData.value.houseId
        ChooseLocationNavHost(
            houseId = houseId,
            onAttemptQuitRegistrationClicked = { showSpinnerFlag(showSpinner) },
            onLocationSelected = { location ->
                onLocationPicked(cameraViewModel, navController, location)
            },
            onNavigateBack = { navController.popBackStack() },
            title = stringResource(R.string.cameras_onboarding_choose_location_header)
        )
    }

    private fun showSpinnerFlag(state: MutableState<Boolean>) {
        state.value = true
    }

    private fun onLocationPicked(
        cameraViewModel: CameraOnboardViewModel,
        navController: NavHostController,
        location: UniversalDeviceLocation,
    ) {
        // The location is saved before navigation so it is already set when the naming route
        // opens.
        cameraViewModel.setCameraLocation(location)
        navController.navigate("name_device")
    }
}
