/*
 * Registers the firmware-check destination in a navigation graph and provides a helper that opens
 * it. The destination is keyed by the serializable LockFirmwareCheckRoute object. The caller
 * supplies the LockFirmwareUpdateViewModel and five outcome callbacks, which are passed unchanged
 * to LockFirmwareCheckScreen.
 */
package com.brabefen.luna.ui.ota.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptions
import androidx.navigation.compose.composable
import com.brabefen.luna.ui.ota.LockFirmwareCheckScreen
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel

fun NavGraphBuilder.lockFirmwareCheckScreen(
    onClose: () -> Unit,
    onLater: () -> Unit,
    onUpdating: () -> Unit,
    onUpToDate: () -> Unit,
    onInstallUpdates: () -> Unit,
    viewModel: LockFirmwareUpdateViewModel
) {
    composable<LockFirmwareCheckRoute> {
        LockFirmwareCheckScreen(
            viewModel = viewModel,
            onClose = onClose,
            onLater = onLater,
            onUpdating = onUpdating,
            onUpToDate = onUpToDate,
            onInstallUpdates = onInstallUpdates
        )
    }
}

/**
 * With null navOptions, navigate uses its default behaviour, so any back-stack popping is left to
 * the caller.
 */
fun NavController.navigateToLockFirmwareCheck(navOptions: NavOptions? = null) {
    navigate(LockFirmwareCheckRoute, navOptions)
}
