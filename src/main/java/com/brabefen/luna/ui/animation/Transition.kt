/*
 * Provides the app's screen-change animations for Compose Navigation. The Transition object holds
 * fixed vertical-slide, fade and no-op transitions as shared instances. The extension functions
 * build 200 ms slides inside an AnimatedContentTransitionScope, where the direction depends on
 * whether the navigation is a pop. The NavGraphBuilder helpers register destinations whose
 * transition lambdas call those slides, with some choices based on the route being left or
 * entered.
 */
package com.brabefen.luna.ui.animation

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.navigation.NamedNavArgument
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavDeepLink
import androidx.navigation.NavGraphBuilder
import androidx.navigation.compose.composable

object Transition {

    /**
     * The offset equals the full content height, so entering content starts one full height below
     * its final place.
     */
    private fun enterOffset(height: Int) = height

    /**
     * A positive full height sends exiting content down and out of view.
     */
    private fun exitOffset(height: Int) = height

    /**
     * Lasts 400 ms with no start delay.
     */
    private val verticalEnterTransition = slideInVertically(
        animationSpec = tween(400, 0)
    ) { enterOffset(it) }

    private val verticalExitTransition = slideOutVertically(
        animationSpec = tween(400, 0)
    ) { exitOffset(it) }

    /**
     * Pairs the enter and exit slides into one ContentTransform, for use where AnimatedContent
     * expects a single transform.
     */
    private val verticalTransition = (verticalEnterTransition togetherWith verticalExitTransition)

    /**
     * The getters always return the same stored instances; nothing new is built per call.
     */
    val defaultVerticalEnterTransition get() = verticalEnterTransition
    val defaultVerticalExitTransition get() = verticalExitTransition
    val defaultVerticalTransition get() = verticalTransition

    /**
     * An 800 ms fade from fully transparent.
     */
    private val fadeInTransition = fadeIn(
        animationSpec = tween(800, 0),
        initialAlpha = 0.0f
    )

    private val fadeOutTransition = fadeOut(
        animationSpec = tween(800, 0),
        targetAlpha = 0.0f
    )

    private val fadeTransition = (fadeInTransition togetherWith fadeOutTransition)

    val defaultFadeInTransition get() = fadeInTransition
    val defaultFadeOutTransition get() = fadeOutTransition
    val defaultFadeTransition get() = fadeTransition

    /**
     * Pairs the None transitions, so content swaps with no animation.
     */
    private val noneTransition = (EnterTransition.None togetherWith ExitTransition.None)

    val none get() = noneTransition

}

/**
 * Every slide extension function below uses this duration.
 */
const val DEFAULT_TRANSITION_DURATION = 200
const val FADE_TRANSITION_DURATION = 800

const val BOTTOM_TO_TOP_TRANSITION_DURATION = 400


/**
 * Forward navigation slides the new screen toward Start, so it comes in from the End edge. A pop
 * (isPopTransition = true) reverses this and slides toward End.
 */
fun AnimatedContentTransitionScope<*>.defaultHorizontalEnterTransition(isPopTransition: Boolean = false) =
    slideIntoContainer(
        if (isPopTransition) SlideDirection.End else SlideDirection.Start,
        animationSpec = tween(DEFAULT_TRANSITION_DURATION)
    )

/**
 * Forward exits slide toward Start, following the entering screen. On a pop, both screens move
 * toward End.
 */
fun AnimatedContentTransitionScope<*>.defaultHorizontalExitTransition(isPopTransition: Boolean = false) =
    slideOutOfContainer(
        if (isPopTransition) SlideDirection.End else SlideDirection.Start,
        animationSpec = tween(DEFAULT_TRANSITION_DURATION)
    )

/**
 * Moving Up means the new screen rises from the bottom edge.
 */
fun AnimatedContentTransitionScope<*>.defaultVerticalEnterTransition() =
    slideIntoContainer(
        towards = SlideDirection.Up,
        animationSpec = tween(DEFAULT_TRANSITION_DURATION)
    )

/**
 * Exits by moving Down, which mirrors the upward enter.
 */
fun AnimatedContentTransitionScope<*>.defaultVerticalExitTransition() =
    slideOutOfContainer(
        towards = SlideDirection.Down,
        animationSpec = tween(DEFAULT_TRANSITION_DURATION)
    )

/**
 * Builds a fresh ContentTransform on every call, unlike the shared instances in Transition.
 */
fun AnimatedContentTransitionScope<*>.defaultVerticalTransition() =
    defaultVerticalEnterTransition() togetherWith defaultVerticalExitTransition()

/**
 * Composable destination that only animates when it is popped.
 * @see defaultTransitionComposable
 */
fun NavGraphBuilder.defaultPopOnlyTransitionComposable(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit
) = composable(
    route = route,
    arguments = arguments,
    deepLinks = deepLinks,
    popEnterTransition = { defaultHorizontalEnterTransition(true) },
    popExitTransition = { defaultHorizontalExitTransition(true) },
    content = content
)

/**
 * Forward navigation slides toward Start and pops slide toward End, all over
 * DEFAULT_TRANSITION_DURATION.
 */
fun NavGraphBuilder.defaultTransitionComposable(
    route: String,
    arguments: List<NamedNavArgument> = emptyList(),
    deepLinks: List<NavDeepLink> = emptyList(),
    content: @Composable AnimatedVisibilityScope.(NavBackStackEntry) -> Unit
) = composable(
    route = route,
    arguments = arguments,
    deepLinks = deepLinks,
    enterTransition = { defaultHorizontalEnterTransition() },
    exitTransition = { defaultHorizontalExitTransition() },
    popEnterTransition = { defaultHorizontalEnterTransition(true) },
    popExitTransition = { defaultHorizontalExitTransition(true) },
    content = content
)

/**
 * No pop transitions are passed, so the composable builder's defaults reuse these enter and exit
 * lambdas for pops. A null from exitTransition falls back to any transition set higher up on the
 * graph or NavHost.
 */
fun NavGraphBuilder.expandBottomToTopTransitionComposable(
    route: String,
    forwardRoutes: List<String>  = emptyList(),
    arguments: List<NamedNavArgument> = listOf(),
    deepLinks: List<NavDeepLink> = listOf(),
    content: @Composable() (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit)
) = composable(
    route = route,
    arguments = arguments,
    deepLinks = deepLinks,
    enterTransition = { defaultVerticalEnterTransition() },
    // No exit animation when navigating forward to one of the forward routes
    exitTransition = {
        if (targetState.destination.route in forwardRoutes) null else defaultVerticalExitTransition()
    },
    content = content
)

/**
 * At WARNING level, existing callers still compile and only get a warning.
 */
@Deprecated(
    message = "Use defaultTransitionComposable for general purpose navigation\n" +
        "There are several drawback/bug for this method:\n" +
        "1.You have to add forwardRoutes for correct animation\n" +
        "2.The navigation contains flip around effect that cause the view state failure",
    level = DeprecationLevel.WARNING
)
/**
 * Arriving from one of forwardRoutes enters from the Start edge, the same way as a pop. Leaving
 * for any route outside forwardRoutes always slides toward End, even on forward navigation.
 */
fun NavGraphBuilder.expandDefaultTransitionComposable(
    route: String,
    forwardRoutes: List<String> = emptyList(),
    arguments: List<NamedNavArgument> = listOf(),
    deepLinks: List<NavDeepLink> = listOf(),
    content: @Composable() (AnimatedVisibilityScope.(NavBackStackEntry) -> Unit)
) = composable(
    route = route,
    arguments = arguments,
    deepLinks = deepLinks,
    enterTransition = { defaultHorizontalEnterTransition(initialState.destination.route in forwardRoutes) },
    // No exit animation when navigating forward to one of the forward routes
    exitTransition = {
        if (targetState.destination.route in forwardRoutes) null else defaultHorizontalExitTransition(true)
    },
    content = content
)
