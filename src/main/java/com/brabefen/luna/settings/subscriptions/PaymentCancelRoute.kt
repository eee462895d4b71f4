/*
 * Renders the cancel-payment screen reached from a subscription detail. Its finish action closes
 * the whole hosting activity. Its back action pops only one destination off the navigation
 * controller's stack.
 */
package com.brabefen.luna.settings.subscriptions

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.brabefen.luna.settings.subscriptions.ui.PaymentCancelFromDetailScreen
import com.brabefen.luna.settings.subscriptions.vm.PaymentCanceledFromDetailViewModel

class PaymentCancelRoute(
    private val activity: VideoStreamingSubscriptionActivity,
    private val controller: NavHostController
) {
    @Composable
    fun AnimatedContentScope.renderPaymentCancel(navBackStackEntry: NavBackStackEntry) {
        // Obtained through Hilt for the current navigation destination, so the same instance
        // survives recomposition while this back stack entry exists.
        val viewModel: PaymentCanceledFromDetailViewModel = hiltViewModel()
        PaymentCancelFromDetailScreen(
            onFinish = {
                activity.finish()
            },
            onBackPressed = {
                controller.popBackStack()
            },
            viewModel = viewModel
        )
    }
}
