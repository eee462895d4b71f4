/*
 * Registers the update screen as a destination keyed by LockFirmwareUpdateRoute and adds a helper
 * that navigates to it, so the graph and its callers share one route type.
 */
package com.brabefen.luna.ui.ota.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable

import com.brabefen.luna.ui.ota.LockFirmwareUpdateScreen
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel

fun NavGraphBuilder.lockFirmwareUpdateScreen(
    onUpToDate: () -> Unit,
    onClose: () -> Unit,
    viewModel: LockFirmwareUpdateViewModel
) {
    composable<LockFirmwareUpdateRoute> {
        LockFirmwareUpdateScreen(
            viewModel = viewModel,
            onUpToDate = onUpToDate,
            onClose = onClose
        )
    }
}

/**
 * navOptions defaults to null, so by default the route is pushed with no extra options.
 */
fun NavController.navigateToLockFirmwareUpdate(
    navOptions: NavOptions? = null
) = this.navigate(LockFirmwareUpdateRoute, navOptions)
