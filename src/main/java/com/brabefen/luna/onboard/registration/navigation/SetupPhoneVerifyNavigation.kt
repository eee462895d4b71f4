/*
 * Registers the phone-verification step of sign-up, whose route carries four path segments: a step
 * token, an identifier and two flags. The configure helpers set each argument's type and default.
 * The destination reads the same names back from its back stack entry and builds an
 * OnboardVerifyViewModel through a Hilt factory, always with the SIGNUP flow type.
 */
package com.brabefen.luna.onboard.registration.navigation

import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument

import com.brabefen.luna.onboard.common.OnboardVerifyScreen
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModelFactory
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.ui.animation.defaultTransitionComposable

/**
 * This constant is only the prefix: the registered route appends four placeholders after it, and
 * callers must fill them in that order.
 */
const val SETUP_PHONE_VERIFY_SCREEN_ROUTE = "setup_onboard_phone_verify_screen_route"

internal fun NavArgumentBuilder.configureStepTokenArgument() {
    this.type = NavType.StringType
    this.defaultValue = ""
}

internal fun NavArgumentBuilder.configureIdentifierArgument() {
    this.type = NavType.StringType
    this.defaultValue = ""
}

internal fun NavArgumentBuilder.configureShowFrequentOperationArgument() {
    this.type = NavType.BoolType
    this.defaultValue = false
}

/**
 * Unlike the other three arguments, this one has no default, so its value has to come from the
 * path.
 */
internal fun NavArgumentBuilder.configureRequireRecaptchaArgument() {
    this.type = NavType.BoolType
}

fun NavGraphBuilder.setupPhoneVerifyScreen(
    onPopupBack: () -> Unit,
    onContinue: (String) -> Unit
) {
    // For example, prefix/abc/5551234/false/true yields STEP_TOKEN "abc", IDENTIFIER "5551234",
    // SHOW_FREQUENT_OPERATION false and REQUIRE_RECAPTCHA true.
    this.defaultTransitionComposable(
        route = "$SETUP_PHONE_VERIFY_SCREEN_ROUTE/{STEP_TOKEN}/{IDENTIFIER}/{SHOW_FREQUENT_OPERATION}/{REQUIRE_RECAPTCHA}",
        arguments = listOf(
            navArgument("STEP_TOKEN") { configureStepTokenArgument() },
            navArgument("IDENTIFIER") { configureIdentifierArgument() },
            navArgument("SHOW_FREQUENT_OPERATION") { configureShowFrequentOperationArgument() },
            navArgument("REQUIRE_RECAPTCHA") { configureRequireRecaptchaArgument() }
        )
    ) { backStackEntry ->
        OnboardVerifyScreen(
            onboardVerifyViewModel = hiltViewModel<OnboardVerifyViewModel, OnboardVerifyViewModelFactory> { factory ->
                val stepToken = backStackEntry.arguments?.getString("STEP_TOKEN") ?: ""
                val identifier = backStackEntry.arguments?.getString("IDENTIFIER") ?: ""
                val showFrequentOperation = backStackEntry.arguments?.getBoolean("SHOW_FREQUENT_OPERATION", false) ?: false
                // With no default given, Bundle.getBoolean yields false for an absent key, which
                // matches the explicit default on the line above.
                val requireRecaptcha = backStackEntry.arguments?.getBoolean("REQUIRE_RECAPTCHA") ?: false

                // The arguments are positional, and the first two are both Strings, so swapping
                // them would still compile.
                factory.create(
                    stepToken,
                    identifier,
                    showFrequentOperation,
                    requireRecaptcha,
                    OnboardFlowType.SIGNUP
                )
            },
            onPopupBack = onPopupBack,
            onContinue = onContinue
        )
    }
}
