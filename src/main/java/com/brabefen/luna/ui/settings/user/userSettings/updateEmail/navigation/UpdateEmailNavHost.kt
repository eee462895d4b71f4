/*
 * Runs a two-step email update flow with Compose navigation. An input screen checks the address,
 * then opens an OTP verification screen, passing the step token, email and captcha flag in the
 * route. Each screen logs a page exposure through TrackPage when it resumes. The caller's
 * onUpdateFinish gets the verified new email, or an empty string if the user backs out of the
 * input screen. The controller made here is handed into the graph builder so the input screen can
 * navigate forward.
 */
package com.brabefen.luna.ui.settings.user.userSettings.updateEmail.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.brabefen.luna.analytics.common.TrackPage
import com.brabefen.luna.analytics.userSetting.model.UpdateEmailPageEvents
import com.brabefen.luna.analytics.userSetting.model.VerifyEmailPageEvents
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.ui.EmailVerifyScreen
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.ui.UpdateEmailScreen
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.UpdateEmailViewModel
import com.brabefen.luna.ui.settings.user.userSettings.updateEmail.vm.VerifyEmailViewModel

@Composable
fun UpdateEmailNavHost(
    viewModel: UpdateEmailViewModel,
    onUpdateFinish: (String) -> Unit,
    currentEmail: String? = null
) {
    val navController = rememberNavController()

    // The builder lambda is remembered with its inputs as keys, so NavHost gets the same builder
    // on each recomposition until one of those keys changes.
    val addNavGraph = remember(onUpdateFinish, currentEmail, viewModel, navController) {
        { builder: NavGraphBuilder ->
            builder.addNavGraph(
                currentEmail,
                viewModel,
                onUpdateFinish,
                navController
            )
        }
    }

    // This start destination must match the first route registered in addNavGraph.
    NavHost(
        navController = navController,
        builder = addNavGraph,
        startDestination = "INPUT_EMAIL"
    )
}

private fun NavGraphBuilder.addNavGraph(
    currentEmail: String?,
    updateEmailViewModel: UpdateEmailViewModel,
    updateUserEmail: (String) -> Unit,
    navController: NavHostController
) {
    defaultTransitionComposable("INPUT_EMAIL") {
        // An existing email means the user is changing it, otherwise a new one is being added
        TrackPage(
            trackEventOnResume = if (!currentEmail.isNullOrEmpty()) {
                UpdateEmailPageEvents.UpdateEmailPageExposure
            } else {
                UpdateEmailPageEvents.NewEmailPageExposure
            }
        ) {
            // Going back from the input screen reports "" to the caller, meaning no new email was
            // set.
            val emitEmptyEmail = remember(updateUserEmail) {
                { updateUserEmail("") }
            }

            val navigateToVerifyOtp = remember(navController) {
                { stepToken: String, email: String, useCaptcha: Boolean ->
                    navController.navigate("VERIFY_OTP/$stepToken/$email/$useCaptcha")
                }
            }

            UpdateEmailScreen(
                viewModel = updateEmailViewModel,
                onBack = emitEmptyEmail,
                onEmailValidated = navigateToVerifyOtp
            )
        }
    }

    // Each placeholder is parsed by its typed navArgument. USE_RECAPTCHA is read as a Boolean, so
    // its segment must be "true" or "false".
    defaultTransitionComposable(
        route = "VERIFY_OTP/{STEP_TOKEN}/{IDENTIFIER}/{USE_RECAPTCHA}",
        arguments = listOf(
            navArgument("STEP_TOKEN") { type = NavType.StringType },
            navArgument("IDENTIFIER") { type = NavType.StringType },
            navArgument("USE_RECAPTCHA") { type = NavType.BoolType }
        )
    ) {
        TrackPage(
            trackEventOnResume = VerifyEmailPageEvents.VerifyEmailPageExposure
        ) {
            // This view model comes from Hilt and is scoped to this back stack entry, unlike the
            // update view model, which the caller passes in.
            val verifyEmailViewModel: VerifyEmailViewModel = hiltViewModel()
            // A verified email goes straight to the caller's callback. Nothing here pops the back
            // stack.
            val onVerifySuccess = remember(updateUserEmail) {
                { newEmail: String -> updateUserEmail(newEmail) }
            }

            EmailVerifyScreen(
                viewModel = verifyEmailViewModel,
                onVerifySuccess = onVerifySuccess
            )
        }
    }
}
