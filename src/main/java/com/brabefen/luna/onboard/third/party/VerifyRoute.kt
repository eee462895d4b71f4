/*
 * Builds the verify screen for the third-party onboarding flow from the typed
 * ThirdPartyOnboardVerify route and maps each outcome to a navigation step. The composable decodes
 * the route arguments from the back-stack entry and creates an assisted Hilt view model from them
 * through the factory. After verification, onboardFlowType picks password reset or
 * complete-profile. The welcome-back path first stores the phone number and step token on the
 * activity. Tracking events are reported under the third-party verify-phone page and scenario.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.toRoute
import com.brabefen.luna.analytics.registration.RegistrationTrackingEventTrigger
import com.brabefen.luna.analytics.registration.model.RegistrationPageTracking
import com.brabefen.luna.analytics.registration.model.SCENARIO
import com.brabefen.luna.analytics.registration.tracker.OnboardVerifyRegistrationEventTracker
import com.brabefen.luna.onboard.common.OnboardVerifyScreen
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModelFactory
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyAccountExist
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyCompleteProfile
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyForgetPasswordReset
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyOnboardVerify
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack

internal class VerifyRoute(
    private val navController: NavHostController,
    private val activity: OnboardThirdPartyActivity
) {

    companion object {
        /**
         * Route fields are passed to the factory in its positional order: step token, identifier,
         * frequent-operation flag, recaptcha flag, flow type.
         */
        fun createViewModel(verify: ThirdPartyOnboardVerify, factory: OnboardVerifyViewModelFactory) =
            factory.create(
                verify.stepToken,
                verify.identifier,
                verify.showFrequentOperation,
                verify.requireRecaptcha,
                verify.onboardFlowType
            )

        fun trackRegistrationEvent(trackingEvent: RegistrationTrackingEventTrigger) {
            // Each trigger is sent with the fixed page and scenario value, so only the trigger
            // varies between events.
            OnboardVerifyRegistrationEventTracker.onTrackingEvent(
                RegistrationPageTracking.THIRD_PARTY_VERIFY_PHONE,
                trackingEvent,
                SCENARIO.THIRD_PARTY.value
            )
        }

        fun navigateAfterVerify(
            verify: ThirdPartyOnboardVerify,
            navController: NavHostController,
            stepToken: String,
        ) {
            // With FORGET_PASSWORD, the reset screen receives the new step token. With THIRD_PARTY
            // (set by AccountExistRoute) or any other type, complete-profile opens with no
            // arguments and the step token is not passed on.
            if (verify.onboardFlowType == OnboardFlowType.FORGET_PASSWORD) {
                navController.navigate(ThirdPartyForgetPasswordReset(stepToken))
            } else {
                navController.navigate(ThirdPartyCompleteProfile)
            }
        }

        fun navigateToWelcomeBack(
            activity: OnboardThirdPartyActivity,
            verify: ThirdPartyOnboardVerify,
            navController: NavHostController,
            stepToken: String
        ) {
            // The values are stored on the activity first and then read back for the route, so the
            // destination and the activity hold the same pair.
            activity.welcomeBackPhoneNumber = verify.identifier
            activity.welcomeBackStepToken = stepToken
            navController.navigate(ThirdPartyWelcomeBack(activity.welcomeBackPhoneNumber, activity.welcomeBackStepToken))
        }

        private fun navigateBack(navController: NavHostController) {
            navController.popBackStack()
        }

        private fun navigateToAccountExist(navController: NavHostController) {
            // The verify entry stays on the back stack, because this navigate call pops nothing.
            navController.navigate(ThirdPartyAccountExist)
        }
    }

    @Composable
    fun AnimatedContentScope.composeVerifyScreen(backStackEntry: NavBackStackEntry) {
        // Decodes the arguments that AccountExistRoute.navigateToOnboardVerify placed in the
        // route.
        val verify = backStackEntry.toRoute<ThirdPartyOnboardVerify>()
        // The view model is kept per back-stack entry, so the creation callback runs only when
        // this entry has none yet; it gives the factory that entry's route values.
        val onboardVerifyViewModel = hiltViewModel<OnboardVerifyViewModel, OnboardVerifyViewModelFactory>(
            creationCallback = { vmFactory -> createViewModel(verify, vmFactory) }
        )

        // Each callback goes to its step: back, verified, account already exists, welcome back,
        // tracking.
        OnboardVerifyScreen(
            onboardVerifyViewModel,
            onPopupBack = { navigateBack(navController) },
            onContinue = { navigateAfterVerify(verify, navController, it) },
            onAccountExists = { navigateToAccountExist(navController) },
            onWelcomeBack = { navigateToWelcomeBack(activity, verify, navController, it) },
            onTrackingEvent = ::trackRegistrationEvent
        )
    }
}
