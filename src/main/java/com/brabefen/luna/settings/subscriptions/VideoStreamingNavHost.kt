/*
 * Hosts the video streaming subscription flow as a Compose navigation graph. The start destination
 * depends on the activity: the introduction for a first-time visitor, otherwise the status screen
 * for the activity's lock. Every destination builds a route object from the same activity and nav
 * controller and renders through it, so all screens navigate on one shared back stack. Forward
 * moves and pops use paired horizontal transitions.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.runtime.Composable
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.brabefen.luna.settings.subscriptions.navigation.CancelPayment
import com.brabefen.luna.settings.subscriptions.navigation.CheckoutPayment
import com.brabefen.luna.settings.subscriptions.navigation.IntroductionInfo
import com.brabefen.luna.settings.subscriptions.navigation.ServiceActivated
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionContactUs
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionsStatus
import com.brabefen.luna.settings.subscriptions.navigation.VsOverviewSubscriptions
import com.brabefen.luna.settings.subscriptions.navigation.VsSubscriptionDetails
import com.brabefen.luna.ui.animation.defaultHorizontalEnterTransition
import com.brabefen.luna.ui.animation.defaultHorizontalExitTransition

internal class VideoStreamingNavHost(private val activity: VideoStreamingSubscriptionActivity) {

    @Composable
    fun Content() {
        // Remembered so the same controller survives recomposition; it is handed to every route,
        // so their navigate and pop calls act on this host's back stack.
        val navController = rememberNavController()
        // Example: when isFirstTimeEnterSubscription returns true the graph opens on
        // IntroductionInfo; when false it opens on SubscriptionsStatus holding the lock id from
        // getLockId.
        NavHost(
            navController = navController,
            startDestination = if (activity.isFirstTimeEnterSubscription()) IntroductionInfo else SubscriptionsStatus(
                lockId = activity.getLockId()
            ),
            enterTransition = { forwardEnter() },
            exitTransition = { forwardExit() },
            popEnterTransition = { backEnter() },
            popExitTransition = { backExit() },
        ) {
            addDestinations(this, activity, navController)
        }
    }

    /**
     * Forward navigation uses the default horizontal enter and exit; the pop variants below pass
     * isPopTransition = true so going back is animated as a pop.
     */
    private fun AnimatedContentTransitionScope<*>.forwardEnter(): EnterTransition =
        defaultHorizontalEnterTransition()

    private fun AnimatedContentTransitionScope<*>.forwardExit(): ExitTransition =
        defaultHorizontalExitTransition()

    private fun AnimatedContentTransitionScope<*>.backEnter(): EnterTransition =
        defaultHorizontalEnterTransition(isPopTransition = true)

    private fun AnimatedContentTransitionScope<*>.backExit(): ExitTransition =
        defaultHorizontalExitTransition(isPopTransition = true)

    /**
     * Registers one type-safe destination per route key. Each route object is created inside the
     * destination's content lambda, so it is rebuilt whenever that content recomposes; with()
     * brings its member functions into scope, and this@composable passes the destination's
     * AnimatedContentScope along with the back stack entry.
     */
    private fun addDestinations(
        builder: NavGraphBuilder,
        activity: VideoStreamingSubscriptionActivity,
        controller: NavHostController
    ) {
        // Entrance shown when IntroductionInfo is the start destination, or whenever it is
        // navigated to.
        builder.composable<IntroductionInfo> {
            with(
                SubscriptionEntranceContent(
                    activity = activity,
                    navController = controller
                )
            ) { renderEntrance(this@composable, it) }
        }
        builder.composable<SubscriptionsStatus> {
            with(
                SubscriptionStatusContent(
                    activity = activity,
                    navController = controller
                )
            ) { renderStatus(this@composable, it) }
        }
        // Overview and details routes take the scope as an explicit argument rather than as a
        // receiver.
        builder.composable<VsOverviewSubscriptions> {
            with(
                VsOverviewSubscriptionRoute(
                    activity = activity,
                    controller = controller
                )
            ) { Content(this@composable, it) }
        }
        builder.composable<VsSubscriptionDetails> {
            with(
                VsDetailSubscriptionRoute(
                    controller = controller,
                    activity = activity
                )
            ) { Content(this@composable, it) }
        }
        // Payment checkout, cancel and activation routes render via extensions called on the
        // destination's scope.
        builder.composable<CheckoutPayment> {
            with(
                PaymentCheckoutRoute(
                    activity = activity,
                    controller = controller
                )
            ) { this@composable.renderPaymentCheckout(it) }
        }
        builder.composable<CancelPayment> {
            with(
                PaymentCancelRoute(
                    activity = activity,
                    controller = controller
                )
            ) { this@composable.renderPaymentCancel(it) }
        }
        builder.composable<ServiceActivated> {
            with(
                SubscriptionActivatedRoute(
                    controller = controller,
                    activity = activity
                )
            ) { this@composable.renderSubscriptionActivated(it) }
        }
        // Contact-us needs only the controller, since its screen just pops back.
        builder.composable<SubscriptionContactUs> {
            with(SubscriptionContactUsRoute(controller = controller)) { this@composable.Content(it) }
        }
    }
}
