/*
 * Sets up navigation for the keypad settings screens. renderNavHost creates a controller and a
 * host that starts at "DEVICE_SETTINGS". buildNavGraph registers that route and
 * "DISCONNECT_KEYPAD", and both screens get the same title and controller.
 */
package com.brabefen.luna.ui.settings.keypad

import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController

class NavHostContent(
    private val title: String,
    private val activity: MercurySettingsActivity
) {

    @Composable
    fun renderNavHost() {
        // rememberNavController keeps the same controller across recompositions, so the back stack
        // survives redraws.
        val navController: NavHostController = rememberNavController()

        NavHost(
            navController = navController,
            startDestination = "DEVICE_SETTINGS"
        ) {
            buildNavGraph(title, navController, activity, this)
        }
    }

    private fun buildNavGraph(
        title: String,
        navController: NavHostController,
        activity: MercurySettingsActivity,
        builder: NavGraphBuilder
    ) {
        // Route strings here must match the ones passed to navigate elsewhere.
        builder.composable("DEVICE_SETTINGS") {
            MercurySettingsScreen(
                title,
                navController
            ) {
                // Each screen's exit callback closes the whole activity rather than popping the
                // back stack.
                activity.finish()
            }
        }

        // The settings page's disconnect row navigates here.
        builder.composable("DISCONNECT_KEYPAD") {
            DisconnectKeypadScreen(title, navController) {
                activity.finish()
            }
        }
    }
}
