/*
 * Hosts the subscription detail screen in a navigation graph and turns each of its callbacks into
 * a navigation call or into closing the activity. Content gets the view model from Hilt and hands
 * the screen six lambdas; they are passed by position, so their order must match the screen's
 * parameters. Each lambda delegates to a companion function that takes the controller and activity
 * as arguments, so the companion holds no state of its own. Checkout routes read the lock id from
 * the activity at the moment of the call.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.navigation.CancelPayment
import com.brabefen.luna.settings.subscriptions.navigation.CheckoutPayment
import com.brabefen.luna.settings.subscriptions.navigation.SubscriptionContactUs
import com.brabefen.luna.settings.subscriptions.ui.VsSubscriptionDetailScreen
import com.brabefen.luna.settings.subscriptions.vm.VsDetailSubscriptionViewModel

class VsDetailSubscriptionRoute(
    private val controller: NavHostController,
    private val activity: VideoStreamingSubscriptionActivity
) {

    @Composable
    fun Content(animatedContentScope: AnimatedContentScope, backStackEntry: NavBackStackEntry) {
        // hiltViewModel scopes the view model to the current navigation back-stack entry, so it
        // lives as long as this destination stays on the stack.
        val viewModel: VsDetailSubscriptionViewModel = hiltViewModel()

        // Callbacks in order: contact us, contact us again, close, checkout with an existing
        // order, renewal checkout, cancel payment by id.
        VsSubscriptionDetailScreen(
            viewModel,
            { navigateToContactUsFromDetail(controller) },
            { navigateToContactUsAgain(controller) },
            activity::finish,
            { subscriptionConfigId, productCode, tradeNo, amount, amountType, inventoryCode ->
                navigateToCheckoutWithTrade(controller, activity, subscriptionConfigId, productCode, tradeNo, amount, amountType, inventoryCode)
            },
            { subscriptionConfigId, productCode ->
                navigateToCheckoutRenewal(controller, activity, subscriptionConfigId, productCode)
            },
            { id -> navigateToCancelPayment(controller, id) }
        )
    }

    companion object {
        /**
         * Same destination as navigateToContactUsAgain; a plain navigate call pushes a new entry
         * each time, so repeated calls can stack several contact-us screens.
         */
        private fun navigateToContactUsFromDetail(controller: NavHostController) {
            controller.navigate(SubscriptionContactUs)
        }

        /**
         * The id from the screen's callback goes into CancelPayment unchanged; this function is
         * public, so callers outside this class can open it too.
         */
        fun navigateToCancelPayment(controller: NavHostController, id: String) {
            controller.navigate(CancelPayment(id))
        }

        private fun navigateToContactUsAgain(controller: NavHostController) {
            controller.navigate(SubscriptionContactUs)
        }

        /**
         * The order's tradeNo, amount, amountType and inventoryCode travel under the names the
         * checkout reads. hasOrder is always true on this path, and the lock id comes from the
         * activity, never from the screen.
         */
        fun navigateToCheckoutWithTrade(
            controller: NavHostController,
            activity: VideoStreamingSubscriptionActivity,
            subscriptionConfigId: String,
            productCode: String,
            tradeNo: String,
            amount: Float,
            amountType: String,
            inventoryCode: String
        ) {
            controller.navigate(
                CheckoutPayment(
                    lockId = activity.lockId,
                    subscriptionConfigId = subscriptionConfigId,
                    productCode = productCode,
                    tradeNo = tradeNo,
                    hasOrder = true,
                    amount = amount,
                    amountType = amountType,
                    inventoryCode = inventoryCode
                )
            )
        }

        /**
         * Differs from the plain checkout only by fromDetail = true. No order fields are set here,
         * so they keep CheckoutPayment's defaults.
         */
        fun navigateToCheckoutRenewal(
            controller: NavHostController,
            activity: VideoStreamingSubscriptionActivity,
            subscriptionConfigId: String,
            productCode: String
        ) {
            controller.navigate(
                CheckoutPayment(
                    lockId = activity.lockId,
                    subscriptionConfigId = subscriptionConfigId,
                    productCode = productCode,
                    fromDetail = true
                )
            )
        }
    }
}
