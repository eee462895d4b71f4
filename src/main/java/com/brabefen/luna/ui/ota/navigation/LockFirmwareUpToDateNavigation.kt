/*
 * Registers the up-to-date destination, which takes no view model and only a completion callback,
 * and provides a helper that navigates to it with optional NavOptions.
 */
package com.brabefen.luna.ui.ota.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import com.brabefen.luna.ui.ota.LockFirmwareUpToDateScreen

fun NavGraphBuilder.lockFirmwareUpToDateScreen(
    onComplete: () -> Unit
) {
    composable<LockFirmwareUpToDateRoute> {
        LockFirmwareUpToDateScreen(onComplete = onComplete)
    }
}

fun NavController.navigateToLockFirmwareUpToDate(navOptions: NavOptions? = null) {
    navigate(LockFirmwareUpToDateRoute, navOptions)
}
