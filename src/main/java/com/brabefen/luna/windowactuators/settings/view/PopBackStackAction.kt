/*
 * Back action that pops the controller's current destination off its back stack.
 */
package com.brabefen.luna.windowactuators.settings.view

import androidx.navigation.NavController

internal class PopBackStackAction(
    private val navController: NavController
) : () -> Unit {
    override fun invoke() {
        navController.popBackStack()
    }
}
