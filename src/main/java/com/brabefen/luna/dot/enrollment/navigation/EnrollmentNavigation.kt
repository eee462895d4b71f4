package com.brabefen.luna.dot.enrollment.navigation

import androidx.navigation.NavController
import androidx.navigation.NavGraphBuilder
import androidx.navigation.navigation
import com.brabefen.luna.dot.enrollment.view.EnrollmentScreen
import com.brabefen.luna.dot.enrollment.view.InstallYourDotScreen
import com.brabefen.luna.dot.enrollment.view.NameYourDotScreen
import com.brabefen.luna.dot.enrollment.view.PairWithLockScreen
import com.brabefen.luna.dot.onboarding.viewmodel.DotViewModel
import com.brabefen.luna.ui.animation.defaultTransitionComposable

/**
 * Builds a nested graph registered under route. Every screen gets the same DotViewModel, so state
 * entered in earlier steps stays visible to later ones.
 */
fun NavGraphBuilder.dotEnrollmentGraph(
    navController: NavController,
    route: String,
    viewModel: DotViewModel,
    isOnboarding: Boolean,
    proceedToNextTerraformaOnboardingStep: () -> Unit,
    onNavigateBack: () -> Unit,
    getHelpUnableToPairDot: () -> Unit,
    getHelpLockAlreadyPaired: () -> Unit,
    onInstallationGuide: () -> Unit,
    enableNfcAction: () -> Unit,
    isNfcEnabled: () -> Boolean,
    isDotNameSet: Boolean,
) {

    navigation(
        startDestination = "DOT_ENROLLMENT_START_SCREEN",
        route = route,
    ) {

        // Only this screen blocks system back, and only while onboarding. isDotNameSet is a plain
        // Boolean read when the graph is built, so later changes are not seen here.
        defaultTransitionComposable("DOT_ENROLLMENT_START_SCREEN") {
            EnrollmentScreen(
                viewModel = viewModel,
                disableSystemBackPress = isOnboarding,
                onNavigateBack = onNavigateBack,
                onNextStep = { navController.navigate("DOT_ENROLLMENT_NAME_DEVICE") },
                onSkipStep = proceedToNextTerraformaOnboardingStep,
                isNfcEnabled = isNfcEnabled,
                enableNfcAction = enableNfcAction,
                isDotNameSet = isDotNameSet
            )
        }

        // Later steps go back by popping the stack to the previous step. Skipping from any step
        // leaves the whole flow.
        defaultTransitionComposable("DOT_ENROLLMENT_NAME_DEVICE") {
            NameYourDotScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                // The entered name is not needed for navigation
                onNextStep = { navController.navigate("DOT_ENROLLMENT_PAIR_WITH_LOCK") },
                onSkipStep = proceedToNextTerraformaOnboardingStep
            )
        }

        defaultTransitionComposable("DOT_ENROLLMENT_PAIR_WITH_LOCK") {
            PairWithLockScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onNextStep = { navController.navigate("DOT_ENROLLMENT_INSTALL_YOUR_DOT") },
                onSkipStep = proceedToNextTerraformaOnboardingStep,
                onHelp = getHelpUnableToPairDot,
                onLockHelp = getHelpLockAlreadyPaired
            )
        }

        defaultTransitionComposable("DOT_ENROLLMENT_INSTALL_YOUR_DOT") {
            // The final step has no back or skip callback, and completion calls the same
            // continuation that skipping uses.
            InstallYourDotScreen(
                viewModel = viewModel,
                onInstallationGuide = onInstallationGuide,
                onCompletion = proceedToNextTerraformaOnboardingStep
            )
        }
    }
}
