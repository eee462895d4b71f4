/*
 * Registers the firmware-info destination and provides a helper that navigates to it. The view
 * model is passed in rather than created here, so the caller chooses which instance the screen
 * uses. onCheckForUpdate is forwarded as the screen's onCheckFirmwareUpdate parameter.
 */
package com.brabefen.luna.ui.ota.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavOptionsBuilder
import androidx.navigation.compose.composable
import com.brabefen.luna.ui.ota.LockFirmwareInfoScreen
import com.brabefen.luna.ui.ota.LockFirmwareUpdateViewModel

fun NavGraphBuilder.lockFirmwareInfoScreen(
    onBack: () -> Unit,
    onCheckForUpdate: () -> Unit,
    viewModel: LockFirmwareUpdateViewModel
) {
    composable<LockFirmwareInfoRoute> {
        LockFirmwareInfoScreen(
            onBack = onBack,
            onCheckFirmwareUpdate = onCheckForUpdate,
            viewModel = viewModel
        )
    }
}
/**
 * These options are a builder lambda that runs inside navigate's own builder, and the empty
 * default applies none.
 */
fun NavController.navigateToLockFirmwareInfo(
    navOptions: NavOptionsBuilder.() -> Unit = {}
) {
    navigate(LockFirmwareInfoRoute) { navOptions() }
}
