/*
 * Builds a nested navigation graph for dot enrollment that runs from a start screen through naming
 * and lock pairing to installation. Each step moves forward by navigating to the next route string
 * on the shared navController. All four screens receive the same DotViewModel, so state entered in
 * one step stays available to later steps. Skip and quit actions all call
 * proceedToNextTerraformaOnboardingStep to leave the flow. Help, NFC and guide actions are passed
 * through to the screens unchanged.
 */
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
 * Must be called inside a NavHost builder; navigating to route opens the flow at its start screen.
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

    // startDestination must match one of the composable routes declared below, or the graph has no
    // valid entry.
    navigation(
        startDestination = "DOT_ENROLLMENT_START_SCREEN",
        route = route,
    ) {

        // Only this screen blocks system back, and only while onboarding, where it offers a skip.
        defaultTransitionComposable("DOT_ENROLLMENT_START_SCREEN") {
            // Back here uses the caller's onNavigateBack instead of popBackStack, unlike the later
            // screens, since this is the graph's first destination.
            EnrollmentScreen(
                viewModel = viewModel,
                showSkip = isOnboarding,
                onNavigateBack = onNavigateBack,
                onPrimaryButton = { navController.navigate("DOT_ENROLLMENT_NAME_DEVICE") },
                onSkipOnboarding = proceedToNextTerraformaOnboardingStep,
                isNfcEnabled = isNfcEnabled,
                enableNfc = enableNfcAction,
                isBackEnabled = !isOnboarding
            )
        }

        defaultTransitionComposable("DOT_ENROLLMENT_NAME_DEVICE") {
            NameYourDotScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                // The entered name is not needed for navigation
                onPrimaryButton = { navController.navigate("DOT_ENROLLMENT_PAIR_WITH_LOCK") },
                onQuitDotOnboarding = proceedToNextTerraformaOnboardingStep
            )
        }

        // The flow only advances to installation on a successful pairing; failures lead to the
        // help callbacks instead.
        defaultTransitionComposable("DOT_ENROLLMENT_PAIR_WITH_LOCK") {
            PairWithLockScreen(
                viewModel = viewModel,
                onNavigateBack = { navController.popBackStack() },
                onPairingSuccess = { navController.navigate("DOT_ENROLLMENT_INSTALL_YOUR_DOT") },
                onQuitDotOnboarding = proceedToNextTerraformaOnboardingStep,
                onGetHelpUnableToPairDot = getHelpUnableToPairDot,
                onGetHelpLockAlreadyPaired = getHelpLockAlreadyPaired
            )
        }

        defaultTransitionComposable("DOT_ENROLLMENT_INSTALL_YOUR_DOT") {
            // This last step has no back or forward route, so it is left only through the quit
            // callback.
            InstallYourDotScreen(
                viewModel = viewModel,
                onShowInstallationInstruction = onInstallationGuide,
                onQuitDotOnboarding = proceedToNextTerraformaOnboardingStep
            )
        }
    }
}
