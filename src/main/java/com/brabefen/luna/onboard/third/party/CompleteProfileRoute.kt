/*
 * Shows the profile-completion step of the third-party onboarding flow with a Hilt-provided view
 * model and the third-party registration event tracker. Its continue action is handed to the host
 * activity, which moves on to the keychain step.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import com.brabefen.luna.analytics.registration.tracker.ThirdPartyCompleteProfileRegistrationEventTracker
import com.brabefen.luna.onboard.registration.ui.CompleteProfileScreen
import com.brabefen.luna.onboard.registration.vm.CompleteProfileViewModel

class CompleteProfileRoute(
    private val activity: OnboardThirdPartyActivity
) {
    @Composable
    fun AnimatedContentScope.showCompleteProfile(
        backStackEntry: NavBackStackEntry
    ) {
        // hiltViewModel scopes the view model to the current navigation entry, so it survives
        // recomposition but not leaving this destination.
        val completeProfileViewModel: CompleteProfileViewModel = hiltViewModel()

        CompleteProfileScreen(
            completeProfileViewModel = completeProfileViewModel,
            onContinue = NavigateKeychainAction(activity),
            eventTracker = ThirdPartyCompleteProfileRegistrationEventTracker
        )
    }
}
