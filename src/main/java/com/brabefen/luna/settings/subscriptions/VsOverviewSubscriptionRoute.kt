/*
 * Hosts the subscriptions overview screen and maps its three callbacks to closing the activity,
 * opening checkout for a chosen config id and product code, or opening contact us. Content gets
 * its view model from Hilt and passes the lambdas by position, which must match the screen's
 * parameter order. This checkout sets only the lock id, config id and product code, leaving the
 * order fields and fromDetail at CheckoutPayment's defaults.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.CheckoutPayment
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionContactUs
import com.brabefen.luna.settings.subscriptions.ui.VsOverviewSubscriptionsScreen
import com.brabefen.luna.settings.subscriptions.vm.VsOverviewSubscriptionViewModel

/**
 * Takes the activity before the controller, the reverse of VsDetailSubscriptionRoute, so
 * positional callers must follow each class's own order.
 */
class VsOverviewSubscriptionRoute(
    private val activity: VideoStreamingSubscriptionActivity,
    private val controller: NavHostController
) {

    @Composable
    fun Content(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        val viewModel: VsOverviewSubscriptionViewModel = hiltViewModel()

        VsOverviewSubscriptionsScreen(
            viewModel,
            activity::finish,
            { subscriptionConfigId, productCode ->
                navigateToCheckout(controller, activity, subscriptionConfigId, productCode)
            },
            { navigateToContactUs(controller) }
        )
    }

    companion object {
        fun navigateToCheckout(
            controller: NavHostController,
            activity: VideoStreamingSubscriptionActivity,
            subscriptionConfigId: String,
            productCode: String
        ) {
            // lockId always comes from the activity, never from the screen.
            controller.navigate(
                CheckoutPayment(
                    lockId = activity.lockId,
                    subscriptionConfigId = subscriptionConfigId,
                    productCode = productCode
                )
            )
        }
        /**
         * Pushes a new contact-us entry on every call, as no navigation options are given.
         */
        private fun navigateToContactUs(controller: NavHostController) {
            controller.navigate(SubscriptionContactUs)
        }
    }
}
