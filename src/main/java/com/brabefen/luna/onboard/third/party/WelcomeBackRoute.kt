/*
 * Shows the third-party welcome-back screen with a Hilt view model and the bannerState from its
 * typed route, and maps the screen's callbacks to actions. Continuing delegates to the activity's
 * keychain navigation, and forgot-password pushes the phone-entry destination. Back finishes the
 * activity, and the support path signs the user out before opening the branded lost-phone page.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.model.User
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyForgetPasswordEnterPhoneNumber
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack
import com.brabefen.luna.onboard.third.party.ui.ThirdPartyWelcomeBackScreen
import com.brabefen.luna.onboard.third.party.vm.ThirdPartyWelcomeBackViewModel
import com.brabefen.luna.system.LunaConfig

class WelcomeBackRoute(
    private val activity: OnboardThirdPartyActivity,
    private val controller: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.showWelcomeBack(backStackEntry: NavBackStackEntry) {
        // toRoute decodes this entry's arguments, so a non-default bannerState appears only when
        // another route navigated here with one, as the reset-success path does.
        val args = backStackEntry.toRoute<ThirdPartyWelcomeBack>()
        val welcomeBackViewModel: ThirdPartyWelcomeBackViewModel = hiltViewModel()

        ThirdPartyWelcomeBackScreen(
            viewModel = welcomeBackViewModel,
            bannerState = args.bannerState,
            goNextAction = activity::navigateKeychain,
            goToForgetPwd = { navigateToForgetPasswordPhone(controller) },
            supportCallback = { signOutAndContactLostPhone(activity) },
            popBackStackAction = activity::finish
        )
    }

    private fun navigateToForgetPasswordPhone(controller: NavHostController) {
        controller.navigate(
            ThirdPartyForgetPasswordEnterPhoneNumber
        )
    }

    private fun signOutAndContactLostPhone(activity: OnboardThirdPartyActivity) {
        // The access token and current user are cleared before the external page is launched, and
        // the activity itself is not finished.
        LunaConfig.config.accessToken = null
        User.setCurrentUser(null)
        activity.startActivity(activity.brandedUrlCreator.getBrandedIntent(Urls.LOST_PHONE))
    }
}
