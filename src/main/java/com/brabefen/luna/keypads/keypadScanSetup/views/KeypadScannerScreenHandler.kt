/*
 * Maps the scan view model's current state to a navigation call. A keyed effect picks one route
 * string per state and navigates, while the composable itself only draws an empty screen.
 */
package com.brabefen.luna.keypads.keypadScanSetup.views

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavController

import com.brabefen.luna.keypads.keypadScanSetup.viewModels.ScanKeypadViewModel
import com.brabefen.luna.ui.common.EmptyScreen

@Composable
fun KeypadScannerScreenHandler(
    navController: NavController,
    viewState: ScanKeypadViewModel.ViewState
) {

    // Keyed on viewState, so the effect runs again only when a state unequal to the last one
    // arrives. Recompositions with the same state do not navigate again.
    LaunchedEffect(key1 = viewState){
        when(viewState) {

            is ScanKeypadViewModel.ViewState.RegisterDevice -> navController.navigate("RegisterDeviceRoute")
            is ScanKeypadViewModel.ViewState.NoKeypadsScanned -> navController.navigate("NoKeypadFoundRoute")
            is ScanKeypadViewModel.ViewState.MultipleKeypadsScanned -> navController.navigate("MultipleKeypadsFound")
            is ScanKeypadViewModel.ViewState.NoUnpairedLocksFound -> navController.navigate("NoUnpairedLockRoute")
            is ScanKeypadViewModel.ViewState.LinkedKeypadFound -> navController.navigate("LinkedKeypadFound")
            is ScanKeypadViewModel.ViewState.ScanKeypads -> navController.navigate("KeypadAScannerRoute")
            is ScanKeypadViewModel.ViewState.ErrorRegisteredByCurrentUser -> {
                // The product image URL is escaped with Uri.encode before it goes into the query,
                // so a.png?v=2 becomes a.png%3Fv%3D2 and cannot split the query. A null anywhere
                // in the chain sends an empty parameter.
                navController.navigate("KeypadFoundRegisteredUnderCurrentUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}=${Uri.encode(viewState.setupResources.appDevices?.mainImageUrls?.productImage ?: "")}")
            }
            is ScanKeypadViewModel.ViewState.ErrorRegisteredByAnotherUser -> {
                // Builds the same image parameter as the current-user case; only the route prefix
                // differs.
                navController.navigate("KeypadFoundRegisteredUnderAnotherUser?${KeypadScannerRoutes.DEVICE_IMAGE_URL}=${Uri.encode(viewState.setupResources.appDevices?.mainImageUrls?.productImage ?: "")}")

            }
            else -> navController.navigate("KeypadScannerScreenHandler")
        }
    }
    EmptyScreen()
}
