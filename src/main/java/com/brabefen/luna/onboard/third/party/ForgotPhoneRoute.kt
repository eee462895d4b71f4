/*
 * Wires the forgot-password phone entry screen into the third-party onboarding graph by turning
 * its three callbacks into navigation. Submitting the number pushes the verification destination
 * tagged as the forget-password flow. Quitting pops back to the welcome-back entry built from the
 * phone number and step token stored on the activity. Support opens a branded support page in a
 * new activity.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.constants.Urls
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.forgotpwd.ui.ForgotMyPwdEnterPhoneScreen
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyOnboardVerify
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack

class ForgotPhoneRoute(
    private val controller: NavHostController,
    private val activity: OnboardThirdPartyActivity
) {
    @Composable
    fun AnimatedContentScope.showForgotPhone(
        backStackEntry: NavBackStackEntry
    ) {
        ForgotMyPwdEnterPhoneScreen(
            navigateToOtpConfirmation = { identifier, stepToken, emailValid, phoneValid ->
                navigateToOnboardVerify(
                    controller,
                    identifier,
                    stepToken,
                    emailValid,
                    phoneValid
                )
            },
            quitModule = { popToWelcomeBack(controller, activity) },
            contactSupport = { openSupport(activity) }
        )
    }

    private fun navigateToOnboardVerify(
        controller: NavHostController,
        identifier: String,
        stepToken: String,
        emailValid: Boolean,
        phoneValid: Boolean
    ) {
        // The two validity flags go through as showFrequentOperation and requireRecaptcha of the
        // verify route, and the flow type tells that destination which flow it belongs to.
        controller.navigate(
            ThirdPartyOnboardVerify(
                stepToken = stepToken,
                identifier = identifier,
                showFrequentOperation = emailValid,
                requireRecaptcha = phoneValid,
                onboardFlowType = OnboardFlowType.FORGET_PASSWORD
            )
        )
    }

    private fun popToWelcomeBack(
        controller: NavHostController,
        activity: OnboardThirdPartyActivity
    ) {
        // With inclusive = false, only the entries above the matching welcome-back entry are
        // removed, and that entry stays on screen; if no entry equals this route, nothing is
        // popped.
        controller.popBackStack(
            ThirdPartyWelcomeBack(
                activity.welcomeBackPhoneNumber,
                activity.welcomeBackStepToken
            ),
            inclusive = false
        )
    }

    private fun openSupport(activity: OnboardThirdPartyActivity) {
        activity.startActivity(activity.brandedUrlCreator.getBrandedIntent(Urls.SUPPORT))
    }
}
