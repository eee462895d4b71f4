/*
 * Adapts onRemoveDeviceClicked into a no-argument callback bound to the stored navigation
 * controller.
 */
package com.brabefen.luna.cameras.settings.view

import androidx.navigation.NavHostController

internal class RemoveDeviceReference(private val navController: NavHostController) : () -> Unit {

   override fun invoke() {
        onRemoveDeviceClicked(navController)
    }
}
