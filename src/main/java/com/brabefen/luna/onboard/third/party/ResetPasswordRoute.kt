/*
 * Shows the reset-password screen with the token read from its typed route and returns the user to
 * welcome-back however the screen ends. Success pushes a fresh welcome-back destination carrying
 * bannerState "1", while quitting pops the stack back to the existing one. Both paths rebuild the
 * route from the phone number and step token kept on the activity.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.brabefen.luna.onboard.forgotpwd.ui.ForgotMyPwdResetPwdScreen
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyForgetPasswordReset
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack

class ResetPasswordRoute(
    private val controller: NavHostController,
    private val activity: OnboardThirdPartyActivity
) {

    @Composable
    fun AnimatedContentScope.showResetPassword(backStackEntry: NavBackStackEntry) {
        val args = backStackEntry.toRoute<ThirdPartyForgetPasswordReset>()
        ForgotMyPwdResetPwdScreen(
            token = args.token,
            resetSuccess = { navigateToWelcomeBack(controller, activity) },
            quitModule = { popToWelcomeBackFromReset(controller, activity) }
        )
    }

    private fun popToWelcomeBackFromReset(
        controller: NavHostController,
        activity: OnboardThirdPartyActivity
    ) {
        // Unlike navigateToWelcomeBack, this adds no entry; it keeps the matching welcome-back
        // entry and drops only what is above it.
        controller.popBackStack(
            ThirdPartyWelcomeBack(
                activity.welcomeBackPhoneNumber,
                activity.welcomeBackStepToken
            ),
            inclusive = false
        )
    }

    fun navigateToWelcomeBack(
        controller: NavHostController,
        activity: OnboardThirdPartyActivity
    ) {
        // Pushes a new welcome-back entry on top of the current stack; WelcomeBackRoute reads
        // bannerState from these arguments and hands it to its screen.
        controller.navigate(
            ThirdPartyWelcomeBack(
                activity.welcomeBackPhoneNumber,
                activity.welcomeBackStepToken,
                bannerState = "1"
            )
        )
    }
}
