/*
 * Hosts an animated navigation graph for one lock's dots with three destinations: a list of dots,
 * a rename-or-remove screen for one dot, and an enrollment flow. All three share one view model,
 * built through a Hilt creation callback with the lock id. The HAS_ASSOCIATED_DOTS extra, set by
 * createIntent, picks whether the list or enrollment opens first. Tapping a dot in the list passes
 * its encoded name and id through the route, and enrollment ends by navigating to the list.
 */
package com.brabefen.luna.dot.settings

import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.navArgument
import com.brabefen.luna.dot.enrollment.navigation.dotEnrollmentGraph
import com.brabefen.luna.dot.onboarding.DotOnboardingActivity
import com.brabefen.luna.dot.settings.view.DotListSettingsScreen
import com.brabefen.luna.dot.settings.view.RenameRemoveScreen
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModel
import com.brabefen.luna.dot.settings.viewmodel.DotSettingsViewModelFactory
import com.brabefen.luna.ui.animation.defaultTransitionComposable
import com.google.accompanist.navigation.animation.AnimatedNavHost
import com.google.accompanist.navigation.animation.rememberAnimatedNavController
import dagger.hilt.android.AndroidEntryPoint
import dagger.hilt.android.lifecycle.withCreationCallback
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

/**
 * Allows customer to remove Dot or change name of Dot.
 * Can add Dot.
 */
@AndroidEntryPoint
class DotSettingsActivity : DotOnboardingActivity() {
    /**
     * viewModels is lazy, so the extras producer runs on first access and the factory receives
     * lockId as it stands then; this class does not declare lockId itself.
     */
    override val viewModel: DotSettingsViewModel by viewModels(
        extrasProducer = {
            defaultViewModelCreationExtras.withCreationCallback<DotSettingsViewModelFactory> { factory ->
                factory.create(lockId)
            }
        }
    )

    override fun doCreateActivity() {
        // A missing extra reads as false, so such an intent opens enrollment;
        // createIntent(context, "L1", true) opens the list instead.
        val startScreen = when (intent.getBooleanExtra("HAS_ASSOCIATED_DOTS", false)) {
            true -> SettingsScreen.SETTINGS_MAIN_SCREEN
            false -> SettingsScreen.SETTINGS_ENROLLMENT
        }
        setContent {
            val navController = rememberAnimatedNavController()

            // Keyed on Unit, this runs once when the content enters composition, not on every
            // recomposition.
            LaunchedEffect(Unit) {
                viewModel.getDeviceResources()
            }

            AnimatedNavHost(
                navController = navController,
                startDestination = startScreen.name,
            ) {
                // Routes are the enum names, and every navigate call builds them from the same
                // names, so the strings stay in step.
                defaultTransitionComposable(
                    SettingsScreen.SETTINGS_MAIN_SCREEN.name
                ) {
                    // URLEncoder keeps a "/" in the name from splitting the route path; spaces are
                    // sent as "%20". For example, "Front door/A" is sent as "Front%20door%2FA".
                    DotListSettingsScreen(
                        viewModel = viewModel,
                        onNavigateBack = this@DotSettingsActivity::finish,
                        onEnrollADotButton = { navController.navigate(SettingsScreen.SETTINGS_ENROLLMENT.name) },
                        onDotClick = {
                            navController.navigate(
                                "${SettingsScreen.SETTINGS_NAME_DEVICE.name}/" +
                                    "${URLEncoder.encode(it.dotName, StandardCharsets.UTF_8.name()).replace("+", "%20")}/" +
                                    it.dotId
                            )
                        }
                    )
                }

                // The two path segments must appear in the order onDotClick builds them, name
                // first and dotId second.
                defaultTransitionComposable(
                    route = "${SettingsScreen.SETTINGS_NAME_DEVICE.name}/{name}/{dotId}",
                    arguments = listOf(
                        navArgument("name") { type = NavType.StringType },
                        navArgument("dotId") { type = NavType.StringType },
                    )
                ) { navBackStackEntry ->
                    // The argument is already decoded by navigation, so the name is used as it comes.
                    val dotName: String = navBackStackEntry.arguments?.getString("name").orEmpty()
                    // A missing argument becomes an empty string rather than null.
                    val dotId = navBackStackEntry.arguments?.getString("dotId").orEmpty()

                    // Removing and going back both pop this screen, returning to the list that
                    // pushed it.
                    RenameRemoveScreen(
                        viewModel = viewModel,
                        initialDotName = dotName,
                        dotId = dotId,
                        onRemoved = { navController.popBackStack() },
                        onNavigateBack = { navController.popBackStack() }
                    )
                }

                // Finishing or leaving enrollment navigates to the list rather than popping.
                // Enrollment may be the start destination with no list beneath it, and navigating
                // still reaches the list.
                dotEnrollmentGraph(
                    navController = navController,
                    route = SettingsScreen.SETTINGS_ENROLLMENT.name,
                    viewModel = viewModel,
                    isOnboarding = false,
                    proceedToNextTerraformaOnboardingStep = { navController.navigate(SettingsScreen.SETTINGS_MAIN_SCREEN.name) },
                    onNavigateBack = { navController.navigate(SettingsScreen.SETTINGS_MAIN_SCREEN.name) },
                    getHelpUnableToPairDot = this@DotSettingsActivity::getHelpUnableToPairDot,
                    getHelpLockAlreadyPaired = this@DotSettingsActivity::getHelpLockAlreadyPaired,
                    onInstallationGuide = {
                        this@DotSettingsActivity.onInstallationGuide {
                            // The lambda handed to the inherited onInstallationGuide also leads to
                            // the list.
                            navController.navigate(
                                SettingsScreen.SETTINGS_MAIN_SCREEN.name
                            )
                        }
                    },
                    enableNfcAction = this@DotSettingsActivity::enableNfc,
                    isNfcEnabled = this@DotSettingsActivity::isNfcEnabled,
                    isDotNameSet = true,
                )
            }
        }
    }

    /**
     * Each constant's name doubles as its route string, so renaming one changes its route
     * everywhere it is used.
     */
    enum class SettingsScreen {
        SETTINGS_ENROLLMENT,
        SETTINGS_MAIN_SCREEN,
        SETTINGS_NAME_DEVICE,
    }

    companion object {
        /**
         * The HAS_ASSOCIATED_DOTS key here must match the key read in doCreateActivity, or the
         * start screen falls back to enrollment.
         */
        fun createIntent(
            context: Context,
            lockId: String,
            hasAssociatedDots: Boolean,
        ): Intent =
            Intent(context, DotSettingsActivity::class.java)
                .putExtra("LOCK_ID_KEY", lockId)
                .putExtra("HAS_ASSOCIATED_DOTS", hasAssociatedDots)
    }
}
