/*
 * Wraps the back step of device naming as a single pop of the navigation stack.
 */
package com.brabefen.luna.cameras.onboarding

import androidx.navigation.NavHostController

internal class NameDeviceBackAction(
    private val navController: NavHostController,
) {

    fun popBack() {
        navController.popBackStack()
    }
}
