/*
 * Puts the complete-profile step into a navigation graph and gives a NavController a way to open
 * it. Both sides share one route string, so the graph must include setupCompleteProfileScreen
 * before navigateToSetupCompleteProfileScreen is called.
 */
package com.brabefen.luna.onboard.registration.navigation

import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder

import com.brabefen.luna.analytics.registration.tracker.CompleteProfileRegistrationEventTracker
import com.brabefen.luna.onboard.registration.ui.CompleteProfileScreen
import com.brabefen.luna.onboard.registration.vm.CompleteProfileViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable

const val SETUP_COMPLETE_PROFILE_SCREEN_ROUTE = "setup_onboard_complete_profile_screen_route"

fun NavController.navigateToSetupCompleteProfileScreen() {
    this.navigate(SETUP_COMPLETE_PROFILE_SCREEN_ROUTE)
}

fun NavGraphBuilder.setupCompleteProfileScreen(
    onContinue: () -> Unit
) {
    this.defaultTransitionComposable(
        route = SETUP_COMPLETE_PROFILE_SCREEN_ROUTE
    ) {
        // hiltViewModel ties the view model to this destination's back stack entry. The tracker is
        // passed by its name, so one shared object is used each time the screen is shown.
        CompleteProfileScreen(
            completeProfileViewModel = hiltViewModel<CompleteProfileViewModel>(),
            onContinue = onContinue,
            eventTracker = CompleteProfileRegistrationEventTracker
        )
    }
}
