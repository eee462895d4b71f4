/*
 * Renders the payment checkout screen and turns its callbacks into navigation. A policy link opens
 * a web page in a separate activity. A successful payment moves to the service-activated
 * destination with the activity's lock id, the plan name and the trade number. Close finishes the
 * activity, and back pops the stack.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.ServiceActivated
import com.brabefen.luna.settings.subscriptions.ui.PaymentCheckoutScreen
import com.brabefen.luna.settings.subscriptions.vm.PaymentCheckoutScreenViewModel
import com.brabefen.luna.ui.common.ReSkinnedWebViewActivity

class PaymentCheckoutRoute(val activity: VideoStreamingSubscriptionActivity, val controller: NavHostController) {
    @Composable
    fun AnimatedContentScope.renderPaymentCheckout(navBackStackEntry: NavBackStackEntry) {
        // The view model is also stored on the activity so activity code can reach the instance
        // the screen uses. It is reassigned on each recomposition, but Hilt returns the same
        // instance for the same back stack entry.
        activity.paymentCheckoutScreenViewModel = hiltViewModel<PaymentCheckoutScreenViewModel>()
        PaymentCheckoutScreen(
            viewModel = activity.paymentCheckoutScreenViewModel,
            context = activity,
            onPolicyClick = {
                openSubscriptionTerms(activity, it)
            },
            onPaymentSuccessContinue = { subscriptionPlanName, tradeNo ->
                navigateToServiceActivated(controller, activity, subscriptionPlanName, tradeNo)
            },
            onClose = activity::finish,
            onBack = {
                controller.popBackStack()
            }
        )
    }

    companion object {
        /**
         * The lock id comes from the activity, while the plan name and trade number come from the
         * checkout screen's success callback.
         */
        fun navigateToServiceActivated(
            controller: NavHostController,
            activity: VideoStreamingSubscriptionActivity,
            subscriptionPlanName: String,
            tradeNo: String
        ) {
            controller.navigate(
                ServiceActivated(
                    activity.lockId,
                    subscriptionPlanName,
                    tradeNo
                )
            )
        }
        /**
         * Opens the terms page in a separate activity with the web view header hidden.
         */
        fun openSubscriptionTerms(activity: VideoStreamingSubscriptionActivity, url: String) {
            activity.startActivity(
                ReSkinnedWebViewActivity.createIntent(
                    activity, url, showHeader = false
                )
            )
        }
    }
}
