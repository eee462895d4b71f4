/*
 * Click action that navigates to the fixed route string CREATE_CUSTOM_LOCATION on the given
 * controller.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.navigation.NavController

internal class NavigateToCreateLocation(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.navigate("CREATE_CUSTOM_LOCATION")
    }
}
