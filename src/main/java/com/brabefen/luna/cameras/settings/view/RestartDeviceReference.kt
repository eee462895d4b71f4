/*
 * Adapts onRestartDeviceClicked into a no-argument callback bound to the stored navigation
 * controller.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.navigation.NavHostController

internal class RestartDeviceReference(private val navController: NavHostController) : () -> Unit {

   override fun invoke() {
        onRestartDeviceClicked(navController)
    }
}
