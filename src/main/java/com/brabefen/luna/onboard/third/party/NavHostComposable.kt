/*
 * Sets up the in-activity navigation graph for the third-party onboarding flow. NavHostContent
 * builds a NavHost that starts on the ThirdPartySecurityInfo route, filled from the activity's
 * identifier, credential and stepToken. Its builder lambda calls addDestinations, which registers
 * seven route classes, each drawn by a route or content object built from the shared controller
 * and activity. Slide transitions are set once on the host and apply to every screen, because each
 * destination leaves its own transitions null.
 */
package com.brabefen.luna.onboard.third.party

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.ComposeNavigator
import androidx.navigation.compose.ComposeNavigatorDestinationBuilder
import androidx.navigation.compose.NavHost
import androidx.navigation.get
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyAccountExist
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyCompleteProfile
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyForgetPasswordEnterPhoneNumber
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyForgetPasswordReset
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyOnboardVerify
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartySecurityInfo
import com.brabefen.luna.onboard.third.party.navigation.ThirdPartyWelcomeBack
import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition

/**
 * The activity is read for the start route's three arguments and is handed to every screen object
 * through addDestinations.
 */
class NavHostComposable(private val activity: OnboardThirdPartyActivity) {

    /**
     * These four wrappers adapt the scope extension functions to the host's transition lambdas:
     * push navigation uses the plain variants, and pop navigation uses the variants called with
     * true.
     */
    private fun defaultEnterTransition(scope: AnimatedContentTransitionScope<*>) =
        scope.defaultHorizontalEnterTransition()

    private fun defaultExitTransition(scope: AnimatedContentTransitionScope<*>) =
        scope.defaultHorizontalExitTransition()

    private fun enterTransitionReversed(scope: AnimatedContentTransitionScope<*>) =
        scope.defaultHorizontalEnterTransition(true)

    private fun exitTransitionReversed(scope: AnimatedContentTransitionScope<*>) =
        scope.defaultHorizontalExitTransition(true)

    /**
     * Registers one destination per route class on the given builder, so that the NavHost can
     * resolve navigation by class. Each screen gets the same controller and activity, which lets a
     * screen both navigate and reach activity state. The activity parameter shadows the
     * constructor field; NavHostContent passes that same field.
     */
    fun addDestinations(
        controller: NavHostController,
        activity: OnboardThirdPartyActivity,
        builder: NavGraphBuilder
    ) {
        // Inside with(builder), provider and destination resolve to the NavGraphBuilder, so each
        // block adds a Compose destination to the graph being built.
        with(builder) {
            // The route is a class, not a string. An empty typeMap means every property of the
            // route class must use a type Navigation can serialise by default; a property of a
            // custom type would need a NavType entry here.
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartySecurityInfo::class,
                    typeMap = emptyMap(),
                    content = { SecurityInfoContent(controller = controller, activity = activity).render(this, it) }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    // Null transitions on a destination make the NavHost fall back to the
                    // host-level transitions set in NavHostContent. To give this screen its own
                    // animation, set a non-null value here.
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyOnboardVerify::class,
                    typeMap = emptyMap(),
                    content = { with(VerifyRoute(navController = controller, activity = activity)) { composeVerifyScreen(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyAccountExist::class,
                    typeMap = emptyMap(),
                    content = { with(AccountExistRoute(activity = activity, navController = controller)) { composeAccountExistScreen(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyWelcomeBack::class,
                    typeMap = emptyMap(),
                    content = { with(WelcomeBackRoute(activity = activity, controller = controller)) { showWelcomeBack(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyCompleteProfile::class,
                    typeMap = emptyMap(),
                    content = { with(CompleteProfileRoute(activity = activity)) { showCompleteProfile(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyForgetPasswordEnterPhoneNumber::class,
                    typeMap = emptyMap(),
                    content = { with(ForgotPhoneRoute(controller = controller, activity = activity)) { showForgotPhone(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )
            destination(
                ComposeNavigatorDestinationBuilder(
                    provider[ComposeNavigator::class],
                    route = ThirdPartyForgetPasswordReset::class,
                    typeMap = emptyMap(),
                    content = { with(ResetPasswordRoute(controller = controller, activity = activity)) { showResetPassword(it) } }
                ).apply {
                    emptyList<NavDeepLink>().forEach { deepLink ->
                        deepLink(deepLink)
                    }
                    this.enterTransition = null
                    this.exitTransition = null
                    this.popEnterTransition = null
                    this.popExitTransition = null
                    this.sizeTransform = null
                }
            )

        }
    }

    /**
     * Must be called from composition, with the same controller that screens use to navigate, so
     * that their navigate calls act on this graph.
     */
    @Composable
    fun NavHostContent(navHostController: NavHostController) {
        // startDestination must be an instance of a class registered in addDestinations; here it
        // is ThirdPartySecurityInfo, which is registered first. Its values are read from the
        // activity each time this composable builds the host.
        NavHost(
            navController = navHostController,
            startDestination = ThirdPartySecurityInfo(
                activity.identifier,
                activity.credential,
                activity.stepToken
            ),
            enterTransition = { defaultEnterTransition(this) },
            exitTransition = { defaultExitTransition(this) },
            popEnterTransition = { enterTransitionReversed(this) },
            popExitTransition = { exitTransitionReversed(this) },
            builder = { addDestinations(navHostController, activity, this) }
        )

    }
}
