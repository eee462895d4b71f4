/*
 * Defines a three-step password-reset navigation graph: phone entry, one-time-code verification,
 * then setting a new password. Each step passes its data to the next through route path segments,
 * not shared state. The phone screen hands an identifier, step token and two flags to the verify
 * route. Verification yields a new token that becomes the reset route's only argument. The caller
 * supplies the quit, support and success callbacks.
 */
package com.brabefen.luna.onboard.forgotpwd.navigation

import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavArgumentBuilder
import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavType
import androidx.navigation.navArgument
import androidx.navigation.navigation
import com.brabefen.luna.onboard.common.OnboardVerifyScreen
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModel
import com.brabefen.luna.onboard.common.vm.OnboardVerifyViewModelFactory
import com.brabefen.luna.onboard.dto.OnboardFlowType
import com.brabefen.luna.onboard.forgotpwd.ui.ForgotMyPwdEnterPhoneScreen
import com.brabefen.luna.onboard.forgotpwd.ui.ForgotMyPwdResetPwdScreen
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.utils.popBackTo

private const val ROUTE_ENTER_PHONE_NUMBER = "FORGOT_PWD_ENTER_PHONE_NUMBER"
private const val ROUTE_VERIFY_PWD = "FORGOT_PWD_VERIFY_PHONE"
private const val ROUTE_RESET_PWD = "FORGOT_PWD_RESET_PWD"

// For Verify Phone Number
private const val KEY_STEP_TOKEN = "STEP_TOKEN"
private const val KEY_IDENTIFIER = "IDENTIFIER"
private const val KEY_REQUIRE_RECAPTCHA = "REQUIRE_RECAPTCHA"
private const val KEY_SHOW_FREQUENT_OPERATION = "SHOW_FREQUENT_OPERATION"

// For Reset Pwd
private const val KEY_TOKEN = "STEP_TOKEN"

fun NavGraphBuilder.forgotMyPwdGraph(navController: NavController, route: String, onQuit: () -> Unit, onNavigateToSupport: () -> Unit, onSuccess: () -> Unit) {
    // The nested graph is registered under the caller's route, so outside code can navigate to it
    // without knowing the inner routes.
    navigation(startDestination = ROUTE_ENTER_PHONE_NUMBER, route = route) {
        defaultTransitionComposable(ROUTE_ENTER_PHONE_NUMBER) {
            ForgotMyPwdEnterPhoneScreen(
                quitModule = onQuit,
                contactSupport = onNavigateToSupport,
                navigateToOtpConfirmation = { identifier: String, stepToken: String, showFrequentOperation: Boolean, requireRecaptcha: Boolean ->
                    navController.navigateToVerifyPhone(identifier, stepToken, showFrequentOperation, requireRecaptcha)
                },
            )
        }

        defaultTransitionComposable(
            arguments = listOf(
                navArgument(KEY_STEP_TOKEN) { stringArgument() },
                navArgument(KEY_IDENTIFIER) { stringArgument() },
                navArgument(KEY_SHOW_FREQUENT_OPERATION) { booleanArgument() },
                navArgument(KEY_REQUIRE_RECAPTCHA) { booleanArgument() },
            ),
            route = "$ROUTE_VERIFY_PWD/{$KEY_STEP_TOKEN}/{$KEY_IDENTIFIER}/{$KEY_SHOW_FREQUENT_OPERATION}/{$KEY_REQUIRE_RECAPTCHA}"
        ) { backStackEntry ->
            val stepToken = backStackEntry.arguments?.getString(KEY_STEP_TOKEN) ?: ""
            // Missing arguments fall back to an empty string or false, so the screen still builds
            // a view model.
            val identifier = backStackEntry.arguments?.getString(KEY_IDENTIFIER) ?: ""
            val showFrequentOperation = backStackEntry.arguments?.getBoolean(KEY_SHOW_FREQUENT_OPERATION) ?: false
            val requireRecaptcha = backStackEntry.arguments?.getBoolean(KEY_REQUIRE_RECAPTCHA) ?: false

            // The assisted factory builds one view model per back-stack entry from the route
            // arguments, tagged with the FORGET_PASSWORD flow.
            val vm: OnboardVerifyViewModel =
                hiltViewModel<OnboardVerifyViewModel, OnboardVerifyViewModelFactory> { factory ->
                    factory.create(stepToken, identifier, showFrequentOperation, requireRecaptcha, OnboardFlowType.FORGET_PASSWORD)
                }
            // Backing out returns to phone entry. Continuing forwards the freshly issued token,
            // not the incoming stepToken.
            OnboardVerifyScreen(
                vm,
                onPopupBack = {
                    navController.popToEnterPhone()
                },
                onContinue = { newToken ->
                    navController.navigateToResetPwd(newToken)
                },
            )
        }

        defaultTransitionComposable(
            arguments = listOf(
                navArgument(KEY_TOKEN) { stringArgument() },
            ),
            route = "$ROUTE_RESET_PWD/{$KEY_TOKEN}"
        ) { backStackEntry ->
            val token = backStackEntry.arguments?.getString(KEY_TOKEN) ?: ""
            // The token here is the one produced by the verify step.
            ForgotMyPwdResetPwdScreen(token, resetSuccess = onSuccess, quitModule = onQuit)
        }
    }
}

private fun NavController.navigateToVerifyPhone(identifier: String, stepToken: String, showFrequentOperation: Boolean, requireRecaptcha: Boolean) {
    // The segment order must match the verify route pattern. The token comes before the
    // identifier, although the parameters are in the other order. For example, identifier "555",
    // token "abc", false, true gives "FORGOT_PWD_VERIFY_PHONE/abc/555/false/true".
    val route = "$ROUTE_VERIFY_PWD/$stepToken/$identifier/$showFrequentOperation/$requireRecaptcha"
    navigate(route)
}

private fun NavController.popToEnterPhone() {
    // Called from the verify screen's back action.
    popBackTo(ROUTE_ENTER_PHONE_NUMBER)
}

private fun NavController.navigateToResetPwd(newToken: String) {
    navigate("${ROUTE_RESET_PWD}/$newToken")
}

private fun NavArgumentBuilder.stringArgument() {
    // This makes the route segment arrive in the Bundle as a String.
    type = NavType.StringType
}

private fun NavArgumentBuilder.booleanArgument(){
    // BoolType parses the "true" or "false" segment that navigateToVerifyPhone writes from the
    // Boolean.
    type = NavType.BoolType
}
