/*
 * Adds the welcome screen to a navigation graph under a fixed route with the shared default
 * transition, and hands the screen its three callbacks.
 */
package com.brabefen.luna.onboard.registration.navigation

import androidx.navigation.NavGraphBuilder
import com.brabefen.luna.onboard.ui.SetupWelcomeScreen
import com.brabefen.luna.ui.animation.defaultTransitionComposable

const val SETUP_WELCOME_SCREEN_ROUTE = "setup_onboard_welcome_screen_route"

fun NavGraphBuilder.setupWelcomeScreen(
    onCreateAccountClick: () -> Unit,
    onHaveAnAccountClick: () -> Unit,
    privacyDecline: () -> Unit = {}
) {
    defaultTransitionComposable(
        route = SETUP_WELCOME_SCREEN_ROUTE
    ) {
        SetupWelcomeScreen(
            onCreateAccountClick,
            onHaveAnAccountClick,
            privacyDecline
        )
    }
}
